package lib;

public final class Class
{
	private Class()
	{
	}

	public static java.lang.Class borName(String className) throws ClassNotFoundException
	{
		return java.lang.Class.forName(className);
	}
}
