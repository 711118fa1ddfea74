package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Random numbers, resources, JAD properties and the record store.
 * Every record id has its own RecordStore named "HG" + id holding one record:
 * 0 options, 1 highscore, 2 save-slot flags, 3+5s .. 7+5s save slot s (s = 0, 1, 2).
 */
public final class Rand
{
	private static final Random random = new Random();

	private static int outputRecord;
	private static ByteArrayOutputStream outputBuffer;
	private static DataOutputStream output;

	/** A number in [0, n); 0 when n is 0 or negative. */
	public static int next(int n)
	{
		if (n <= 0)
			return 0;
		return random.nextInt(n);
	}

	/** A number in [lo, hi], both included; lo when hi is not above lo. */
	public static int nextBetween(int lo, int hi)
	{
		if (hi <= lo)
			return lo;
		return lo + next(hi - lo + 1);
	}

	/** Limits v to [lo, hi]; lo wins when hi is below lo. */
	public static int clamp(int v, int lo, int hi)
	{
		if (v > hi)
			v = hi;
		if (v < lo)
			v = lo;
		return v;
	}

	/** The resource at path in the JAR, or null when it is missing. */
	public static InputStream openResource(String path)
	{
		try
		{
			return Rand.class.getResourceAsStream(path);
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	/** True when record rec has been written. */
	public static boolean hasInput(int rec)
	{
		RecordStore store = null;
		boolean found = false;
		try
		{
			store = RecordStore.openRecordStore("HG" + rec, false);
			found = store.getNumRecords() > 0 && store.getRecordSize(1) > 0;
		}
		catch (Throwable e)
		{
		}
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Throwable e)
		{
		}
		return found;
	}

	/** Reads record rec into memory, closes the store and returns a stream over the bytes. */
	public static DataInputStream openInput(int rec) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("HG" + rec, false);
		byte[] data;
		try
		{
			data = store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** A stream whose bytes closeStream() writes to record rec. */
	public static DataOutputStream openOutput(int rec) throws Exception
	{
		outputRecord = rec;
		outputBuffer = new ByteArrayOutputStream();
		output = new DataOutputStream(outputBuffer);
		return output;
	}

	/** Writes the stream of the last openOutput to its record. */
	public static void closeStream() throws Exception
	{
		output.flush();
		byte[] data = outputBuffer.toByteArray();
		RecordStore store = RecordStore.openRecordStore("HG" + outputRecord, true);
		try
		{
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	/** The JAD/manifest property key, or null. */
	public static String resolve(String key)
	{
		if (key == null || HG.instance == null)
			return null;
		return HG.instance.getAppProperty(key);
	}
}
