/*
 * Diagnostic helpers for loading native libraries. They log the JVM and OS environment along with
 * the native files found on java.library.path, map os.arch to a lib_<arch> folder under a base
 * directory (the working directory by default), check whether a library file named for the
 * platform exists there, and list a class loader's parent chain.
 */
package br.com.renvezo.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class NativeLibraries {

	public static void printLoadedLibraries() {
		
		log.debug("=== Native Library Environment Info ===");
		log.debug("java.library.path: {}", System.getProperty("java.library.path"));
		log.debug("os.arch: {}", System.getProperty("os.arch"));
		log.debug("os.name: {}", System.getProperty("os.name"));
		log.debug("user.dir: {}", System.getProperty("user.dir"));
		
		// Logs only the JVM input arguments whose text contains "library" or "path".
		ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
		    .filter(arg -> arg.contains("library") || arg.contains("path"))
		    .forEach(arg -> log.debug("JVM arg: {}", arg));
		
		// List files in search paths
		String libraryPath = System.getProperty("java.library.path");
		if (libraryPath != null) {
		    // Splits on the platform's path separator, which is ';' on Windows and ':' elsewhere.
		    String[] paths = libraryPath.split(File.pathSeparator);
		    log.debug("Library search paths ({} total):", paths.length);
		    for (String path : paths) {
		        File dir = new File(path);
		        if (dir.exists() && dir.isDirectory()) {
		            // Matches all three native extensions whatever the OS, so the count includes
		            // libraries built for other platforms.
		            String[] files = dir.list((d, name) -> 
		                name.endsWith(".so") || name.endsWith(".dll") || name.endsWith(".dylib"));
		            // File.list returns null on an I/O error, which is reported the same way as an
		            // empty directory.
		            if (files != null && files.length > 0) {
		                log.debug("  {} -> {} native libs: {}", path, files.length, Arrays.toString(files));
		            } else {
		                log.debug("  {} (no native libs)", path);
		            }
		        } else {
		            log.debug("  {} (not found or not a directory)", path);
		        }
		    }
		}
		log.debug("=== End Native Library Info ===");
	}

	/**
	 * Detect OS architecture and return the correct lib_ folder name
	 */
	public static String getArchitecture() {
		// Any name that is not matched below, such as "aarch64", is returned unchanged as the
		// folder suffix.
		String arch = System.getProperty("os.arch");

		// Map common architecture names
		if (arch.equals("i386") || arch.equals("i686")) {
			return "x86";
		} else if (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("universal")) {
			// "universal" is also treated as x86_64.
			return "x86_64";
		}
		return arch;
	}

	/**
	 * Get the native library path based on OS architecture
	 */
	public static String getNativeLibraryPath(String baseDir) {
		String arch = getArchitecture();
		// For example, the base "/opt/app" on amd64 gives "/opt/app" + separator + "lib_x86_64".
		return baseDir + File.separator + "lib_" + arch;
	}

	/**
	 * Get the native library path based on OS architecture
	 */
	public static String getNativeLibraryPath() {
		// The absolute path of an empty File resolves to the current working directory.
		return getNativeLibraryPath(new File("").getAbsolutePath());
	}

	/**
	 * Check if a specific library is available
	 */
	public static boolean isLibraryAvailable(String libraryName) {
		String libPath = getNativeLibraryPath();
		String osName = System.getProperty("os.name").toLowerCase();
		String libFileName;

		// Windows names have no "lib" prefix. For example, "foo" becomes "foo.dll" on Windows,
		// "libfoo.dylib" on macOS and "libfoo.so" on other systems, each looked up in the working
		// directory's lib_<arch> folder.
		if (osName.contains("win")) {
			libFileName = libraryName + ".dll";
		} else if (osName.contains("mac")) {
			libFileName = "lib" + libraryName + ".dylib";
		} else {
			libFileName = "lib" + libraryName + ".so";
		}

		File libFile = new File(libPath, libFileName);
		boolean exists = libFile.exists();
		log.debug("Library {} at {}: {}", libraryName, libFile.getAbsolutePath(), exists ? "FOUND" : "NOT FOUND");
		return exists;
	}

    /**
     * Follows getParent() links and returns a List.
     *
     * @param cl Startingpoint Classloader
     * @return Chain of the Parents as List
     */
    public static List<ClassLoader> getTransitiveClassLoaders(ClassLoader cl) {
        ArrayList<ClassLoader> ret = new ArrayList<>();
        ClassLoader parent = cl;
        // The list starts with cl itself and ends with the loader whose parent is null, and a null
        // cl yields an empty list.
        while (parent != null) {
            ret.add(parent);
            parent = parent.getParent();
        }
        return ret;
    }
	
}
