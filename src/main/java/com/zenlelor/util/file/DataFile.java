package com.zenlelor.util.file;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import android.content.Context;

/**
 * A private file holding one string hash. loadDataFilePrivate names the file (and reads it when it
 * exists); readHash gives the live map, writeHash replaces it, and saveDataFile writes it back.
 */
public class DataFile
{
	private Context context;
	private String fileName;
	private HashMap<String, String> hash;

	@SuppressWarnings("unchecked")
	public boolean loadDataFilePrivate(Context ctx, String name)
	{
		context = ctx;
		fileName = name;
		hash = null;
		try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput(name)))
		{
			hash = (HashMap<String, String>) in.readObject();
			return true;
		}
		catch (IOException | ClassNotFoundException e)
		{
			return false;
		}
	}

	public HashMap<String, String> readHash()
	{
		return hash;
	}

	public void writeHash(HashMap<String, String> newHash)
	{
		hash = newHash;
	}

	/**
	 * Writes the hash to the file; with no hash the file is removed.
	 */
	public void saveDataFile() throws IOException
	{
		if (hash == null)
		{
			context.deleteFile(fileName);
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
		{
			out.writeObject(hash);
		}
	}
}
