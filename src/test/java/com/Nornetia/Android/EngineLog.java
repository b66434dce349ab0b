package com.Nornetia.Android;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What reached the engine stand-in: the calls it recorded in CLAW_ENGINE_LOG since mark().
 */
public final class EngineLog
{
	private static long sStart;

	public static void mark()
	{
		sStart = read().length;
	}

	public static List<String> calls()
	{
		byte[] log = read();
		String text = new String(log, (int) sStart, log.length - (int) sStart, StandardCharsets.UTF_8);
		return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split("\n"));
	}

	private static byte[] read()
	{
		try (RandomAccessFile f = new RandomAccessFile(System.getenv("CLAW_ENGINE_LOG"), "rw"))
		{
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return bytes;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
