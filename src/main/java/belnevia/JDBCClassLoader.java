package belnevia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class loader that also searches the JAR files below a JDBC folder.
 */
public class JDBCClassLoader extends URLClassLoader {
    /**
     * The folder with the JARs files for the connection to the data base.
     */
    private String JDBCfolder = "C:/JDBC";
    private Hashtable<String, Class<?>> classes = new Hashtable<String, Class<?>>();
    /**
     * File filter to get only *.jar files.
     */
    private FileFilter jarFilter = new FileFilter() {
	// The match is case-sensitive: a name ending in ".JAR" is skipped.
	public boolean accept(File pathname) {
	    if (pathname.getName().endsWith(".jar"))
		return true;
	    else
		return false;
	}
    };
    /**
     * File filter to get only sub-directories.
     */
    private FileFilter dirFilter = new FileFilter() {
	public boolean accept(File pathname) {
	    if (pathname.isDirectory())
		return true;
	    else
		return false;
	}
    };

    public JDBCClassLoader(URL[] urls) {
	super(urls);
    }

    public JDBCClassLoader(URL[] urls, ClassLoader parent) {
	super(urls, parent);
    }

    /**
     * Sets the JDBC path like "C:/JDBC".
     * 
     * @param jdbcPath
     *            The JDBC path.
     */
    public void setJDBCPath(String jdbcPath) {
	JDBCfolder = jdbcPath;
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
	// This skips parent-first delegation and goes straight to findClass. A class that is not found
	// throws here instead of returning null.
	Class<?> theClass = findClass(className);

	if (theClass == null)
	    throw new ClassNotFoundException(className);

	return theClass;
    }

    @Override
    public URL findResource(String name) {
	URL theUrl = super.findResource(name);
	if (theUrl == null) {
	    // The JDBC folder is searched only when this loader's URLs have no such resource.
	    File root = new File(JDBCfolder);
	    if (root.exists() && root.isDirectory()) {
		theUrl = checkResInfolder(name, root, true);
	    }
	}
	return theUrl;
    }

    /**
     * The plural form, which ServiceLoader uses, falls back to the JDBC folder the same way.
     */
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
	Enumeration<URL> theUrls = super.findResources(name);
	if (!theUrls.hasMoreElements()) {
	    URL theUrl = findResource(name);
	    if (theUrl != null)
		theUrls = Collections.enumeration(Collections.singletonList(theUrl));
	}
	return theUrls;
    }

    /**
     * Search order: the cache, then the system class loader, then JARs under the JDBC folder, then
     * this loader's URLs. Returns null rather than throwing when all of them fail.
     */
    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
	Class<?> result = null;
	// Check our local cache of classes
	result = classes.get(className);
	if (result != null) {
	    return result;
	}

	// Checking system classes first
	try {
	    return findSystemClass(className);
	} catch (Exception e) {
	    // Try to load it from the common folder
	    try {
		File root = new File(JDBCfolder);
		if (root.exists() && root.isDirectory()) {
		    result = checkClassInfolder(className, root, true);
		    if (result != null) {
			// Defining the same name twice in one loader fails, so later requests must get this
			// cached Class.
			classes.put(className, result);
			return result;
		    }
		}
	    } catch (Exception e1) {
		// ignore exception
	    }

	    // Try finding it in the URLs of this class loader
	    try {
		result = super.findClass(className);
		classes.put(className, result);
		return result;
	    } catch (Exception e1) {
		return null;
	    }
	}
    }

    /**
     * Tries to find the class in the folder where the JARs files are located.
     * 
     * @param className
     *            The class name.
     * @param folder
     *            The folder.
     * @param recursive
     *            True to make recursion folder by folder.
     * 
     * @return The class instance or null if not found.
     */
    private Class<?> checkClassInfolder(String className, File folder, boolean recursive) {
	Class<?> theClass = null;

	if (folder.exists() && folder.isDirectory()) {
	    // The order of listFiles is unspecified, so if several JARs hold the class, which one wins
	    // depends on the file system. JARs in a folder are tried before its subfolders.
	    File[] jarList = folder.listFiles(jarFilter);
	    for (File jarFile : jarList) {
		theClass = getTheClass(jarFile, className);
		if (theClass != null)
		    return theClass;
	    }

	    if (recursive) {
		File[] dirs = folder.listFiles(dirFilter);
		for (File dir : dirs) {
		    theClass = checkClassInfolder(className, dir, true);
		    if (theClass != null) {
			return theClass;
		    }
		}
	    }
	}

	return null;
    }

    /**
     * Tries to find the resource in the folder where the JARs files are located.
     * 
     * @param resName
     *            The resource name.
     * @param folder
     *            The folder.
     * @param recursive
     *            True to make recursion folder by folder.
     * 
     * @return The URL for the resource.
     */
    private URL checkResInfolder(String resName, File folder, boolean recursive) {
	URL theURL = null;

	if (folder.exists() && folder.isDirectory()) {
	    File[] jarList = folder.listFiles(jarFilter);
	    for (File jarFile : jarList) {
		theURL = getTheResource(jarFile, resName);
		if (theURL != null) {
		    return theURL;
		}
	    }

	    if (recursive) {
		File[] dirs = folder.listFiles(dirFilter);
		for (File dir : dirs) {
		    theURL = checkResInfolder(resName, dir, true);
		    if (theURL != null) {
			return theURL;
		    }
		}
	    }
	}

	return null;
    }

    /**
     * Gets the class instance from the JAR file.
     * 
     * @param file
     *            The JAR file.
     * @param className
     *            The class name.
     * 
     * @return The class instance.
     */
    private Class<?> getTheClass(File file, String className) {
	JarFile jar = null;
	try {
	    jar = new JarFile(file);
	    // For example, "a.b.C" becomes "a/b/C.class".
	    String classPath = className.replace(".", "/") + ".class";

	    JarEntry entry = jar.getJarEntry(classPath);

	    if (entry == null) {
		jar.close();
		return null;
	    } else {
		InputStream is = jar.getInputStream(entry);

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		int nextValue = is.read();
		while (-1 != nextValue) {
		    byteStream.write(nextValue);
		    nextValue = is.read();
		}

		byte[] classBytes = byteStream.toByteArray();

		jar.close();

		// Defined by this loader, the class resolves its own dependencies through this loader, and
		// so through the JDBC folder.
		return defineClass(className, classBytes, 0, classBytes.length);
	    }
	} catch (Exception e) {
	    if (jar != null) {
		try {
		    jar.close();
		} catch (IOException e1) {
		    // ignore exception
		}
	    }
	}

	return null;
    }

    /**
     * Gets the resource specification from a JAR file.
     * 
     * @param file
     *            The JAR file.
     * @param resName
     *            The resource name.
     * 
     * @return The resource URL.
     */
    private URL getTheResource(File file, String resName) {
	JarFile jar = null;
	URL theURL = null;

	try {
	    jar = new JarFile(file);

	    JarEntry entry = jar.getJarEntry(resName);
	    // The JAR is closed before the URL is built. The jar: URL reopens the file when it is
	    // read.
	    jar.close();
	    if (entry == null) {
		return null;
	    } else {
		// For example, d.jar in /x with resName "a/b.txt" gives "jar:file:/x/d.jar!/a/b.txt".
		theURL = new URL("jar:" + file.toURI().toURL().toString() + "!/" + resName);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return theURL;
    }
}
