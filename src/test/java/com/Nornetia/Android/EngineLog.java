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

	/**
	 * Waits for a call that the GL thread (or another thread) makes.
	 */
	public static void await(String call)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!calls().contains(call))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the engine never received " + call + "; it received " + calls());
			}
			Thread.yield();
		}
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
