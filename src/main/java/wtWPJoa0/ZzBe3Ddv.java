package wtWPJoa0;

import java.io.File;

import android.content.pm.PackageManager;

/**
 * The platform calls that the SDK's code reaches through these wrappers: File.length,
 * File.lastModified and PackageManager.getInstallerPackageName.
 */
public class ZzBe3Ddv
{
	public static long GOozUotOaCru2(File file)
	{
		return file.length();
	}

	public static long eLSnhWJnJxDCyNWVAG(File file)
	{
		return file.lastModified();
	}

	public static String FygJzyl89KB8ih0Dx(PackageManager packageManager, String packageName)
	{
		return packageManager.getInstallerPackageName(packageName);
	}
}
