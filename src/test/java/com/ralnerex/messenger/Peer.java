package com.ralnerex.messenger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * A second messenger on a second phone: another JVM running a Client, driven line by line. Each
 * call names a static method of Steps (or "OtherSteps.method" of another class of this package),
 * taking the Client and string arguments, and returns what it returns (as a string) or throws
 * what it throws.
 */
public class Peer
{
	private final Process process;

	private final BufferedReader replies;

	private final PrintStream requests;

	public Peer(String name) throws Exception
	{
		this(name, "-Dpeer=" + name);
	}

	/** A phone whose JVM gets the option too, such as a heap limit for a phone with little memory. */
	public Peer(String name, String option) throws Exception
	{
		File home = new File("target/peer-" + name);
		new File(home, ".microemulator/filesystem/E:").mkdirs();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", option, "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(),
				"-Dserver.host=" + Client.HOST, Peer.class.getName());
		builder.redirectError(new File("target/peer-" + name + ".log"));
		process = builder.start();
		replies = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		requests = new PrintStream(process.getOutputStream(), true, "UTF-8");
	}

	/** Runs Steps.method(client, args) on the other phone. */
	public String call(String method, String[] args) throws Exception
	{
		StringBuffer line = new StringBuffer(method);

		for (int i = 0; i < args.length; i++)
		{
			line.append('\t').append(args[i]);
		}

		requests.println(line);
		String reply = replies.readLine();

		if (reply == null || !reply.startsWith("ok\t"))
		{
			throw new AssertionError("peer " + method + ": " + reply);
		}

		return reply.substring(3);
	}

	public String call(String method) throws Exception
	{
		return call(method, new String[0]);
	}

	public void stop()
	{
		process.destroy();
	}

	/** The other phone's side: reads calls from standard input, answers on standard output. */
	public static void main(String[] args) throws Exception
	{
		PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
		System.setOut(System.err); // the program's own output must not mix with the replies
		Client.useServer();
		Client client = new Client();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;

		while ((line = in.readLine()) != null)
		{
			String[] parts = line.split("\t", -1);
			String[] callArgs = new String[parts.length - 1];
			System.arraycopy(parts, 1, callArgs, 0, callArgs.length);

			try
			{
				int dot = parts[0].indexOf('.');
				Class steps = dot < 0 ? Steps.class : Class.forName("com.ralnerex.messenger." + parts[0].substring(0, dot));
				Method method = steps.getMethod(parts[0].substring(dot + 1), new Class[] { Client.class, String[].class });
				out.println("ok\t" + method.invoke(null, new Object[] { client, callArgs }));
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				e.getCause().printStackTrace();
				out.println("error\t" + e.getCause());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				out.println("error\t" + e);
			}
		}

		System.exit(0);
	}
}
