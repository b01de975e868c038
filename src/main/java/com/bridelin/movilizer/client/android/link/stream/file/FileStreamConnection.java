/*
 * Maps a file endpoint onto a file or directory under a base directory on external storage, and
 * gives out streams to it. Both constructors check the storage state and create the base directory
 * if it is missing. They then resolve the endpoint to a path that has to stay inside that
 * directory, or throw. The three-argument form also acts on the file system at once by request
 * type: put and append create an empty file, delete removes a file or a whole tree, and mkdir
 * creates directories. Streams are opened on first request and cached until close, and output
 * needs writable storage.
 */
package com.bridelin.movilizer.client.android.link.stream.file;

import android.os.Environment;

import com.bridelin.movilizer.client.android.link.stream.Connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class FileStreamConnection implements Connection
{
	/**
	 * Codes compared with requestType; getOutputStream opens a stream only for put and append and
	 * returns null for any other type.
	 */
	private static final short REQUEST_UNSPECIFIED = -1;
	private static final short REQUEST_PUT = 2;
	private static final short REQUEST_MKDIR = 3;
	private static final short REQUEST_DELETE = 4;
	private static final short REQUEST_APPEND = 5;

	/**
	 * Cached streams, opened by the first getter call and released by close.
	 */
	private FileInputStream inputStream;
	private FileOutputStream outputStream;
	private File file;

	private final String path;
	private final short requestType;
	/**
	 * Both are set only by checkStorageState: a mounted volume makes both true, a read-only mount
	 * makes it available but not writable.
	 */
	private boolean storageAvailable;
	private boolean storageWritable;
	private final File storageDir;

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Constructor without request type
	public FileStreamConnection(final String endpoint, final String baseDir)
	{
		this.inputStream = null;
		this.outputStream = null;
		this.storageAvailable = false;
		this.storageWritable = false;
		checkStorageState();
		if(this.storageAvailable)
		{
			// baseDir is taken relative to the external storage root, e.g. baseDir "mel" gives the
			// directory mel under that root.
			this.storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), baseDir);
	        if (!this.storageDir.exists())
	        {
	        	this.storageDir.mkdirs();
	        }
	        this.path = resolvePath(this.storageDir, endpoint);
		    // With this type getOutputStream returns null, so such a connection is used for
		    // reading, listing or the directory check.
		    this.requestType = REQUEST_UNSPECIFIED;
		    this.file = new File(this.path);
		}
		else
		{
			//no external data storage available --- could not establish connection or like handling
			throw new RuntimeException("External data storage is not available for MEL FILE SPI");
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Constructor with request type; the request is performed on the file system right away
	public FileStreamConnection(final String endpoint, final short requestType, final String baseDir)
	{
		this.inputStream = null;
		this.outputStream = null;
		this.storageAvailable = false;
		this.storageWritable = false;
		checkStorageState();
		if(this.storageAvailable)
		{
			this.storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), baseDir);
	        if (!this.storageDir.exists())
	        {
	        	this.storageDir.mkdirs();
	        }
	        this.path = resolvePath(this.storageDir, endpoint);
		    this.requestType = requestType;
		    try
		    {
		    	boolean success = false;
		    	this.file = new File(this.path);
		    	switch (requestType)
		    	{
				    case REQUEST_PUT:
				    	// An existing file is left as it is; the stream opened later by
				    	// getOutputStream truncates it.
				    	if(!file.exists()) //create empty file for write access
				    	{
				    		file.createNewFile();
				    	}
				    break;
				    case REQUEST_APPEND:
				    	// Existing content is kept, because the later stream is opened in append
				    	// mode.
				    	if(!file.exists())
				    	{
				    		file.createNewFile();
				    	}
					break;
				    case REQUEST_DELETE:
			    		if(file.exists())
			    		{
			    			if(file.isFile())
			    			{
			    				success = file.delete();
			    			}
			    			else if(file.isDirectory())
			    			{
			    				// A directory is removed together with everything inside it.
			    				success = deleteRecursively(file);
			    			}
				    		if(!success)
				    		{
				    			// A checked Exception; the catch below rethrows it unchanged.
				    			throw new Exception("Could not delete file/directory: " + file.getAbsolutePath());
				    		}
			    		}
			    		else
			    		{
			    			// A missing target counts as an error for delete, unlike put, append
			    			// and mkdir.
			    			throw new RuntimeException("File " + file.getAbsolutePath() + " does not exist!");
			    		}
					break;
				    case REQUEST_MKDIR:
				    	// An existing path, even a plain file, counts as success.
				    	if(!file.exists())
				    	{
				    		if(!file.mkdirs())
				    		{
				    			throw new Exception("Could not create directory!");
				    		}
				    	}
					break;
					default: //unspecified request method (no append, put etc.)
				    	// Any other code, REQUEST_UNSPECIFIED included, fails here; as a
				    	// RuntimeException it passes through the catch unchanged.
				    	throw new RuntimeException("unspecified request type - file protocol requires request method parameter");
		    	}
		    }
		    catch(Exception ex)
		    {
		    	// Also covers IOException from createNewFile; every exception leaves the
		    	// constructor as it was thrown.
		    	throw sneakyThrow(ex);
		    }
		}
		else
		{
			//no external data storage available --- could not establish connection or like handling
			throw new RuntimeException("External data storage is not available for MEL FILE SPI");
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static String removeScheme(final String endpoint)
	{
		final String regex = "file://";
		return endpoint.replaceAll(regex, "");
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// builds the absolute path for the endpoint and makes sure it stays inside the given base directory
	private static String resolvePath(final File baseDir, final String endpoint)
	{
		final String resolved = baseDir.getAbsolutePath() + "/" + removeScheme(endpoint);
		try
		{
			final String base = baseDir.getCanonicalPath();
			// The trailing separator keeps a sibling such as /sdcard/melx from passing as a prefix
			// match for /sdcard/mel.
			final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			final String target = new File(resolved).getCanonicalPath();
			if(!target.equals(base) && !target.startsWith(prefix))
			{
				throw new RuntimeException("Path " + resolved + " is outside of " + base);
			}
		}
		catch(final IOException ex)
		{
			throw sneakyThrow(ex);
		}
		// The joined path, not the canonical one, is returned and used for all later file access.
		return resolved;
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private boolean deleteRecursively(final File file)
	{
		if(file.exists())
		{
			if(file.isDirectory())
			{
				// list returns null on an I/O error; then no children are removed, and the final
				// delete of a non-empty directory returns false.
				final String[] children = file.list();
				if(children != null)
				{
				    for(int i = 0; i < children.length; i++)
				    {
				        deleteRecursively(new File(file, children[i]));
				    }
				}
			}
		}
	    // Children go first because File.delete removes only empty directories; a child that can't
	    // be deleted shows only as false from its parent's delete.
	    return file.delete();
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void checkStorageState()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
		    this.storageWritable = true;
		    this.storageAvailable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
		    this.storageAvailable = true;
		    this.storageWritable = false;
		}
		else
		{
			this.storageWritable = false;
			this.storageAvailable = false;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public final boolean isDirectory()
	{
		boolean isDirectory = false;
		try
		{
			final File directory = new File(this.path);
			// Also false when the path doesn't exist.
			isDirectory = directory.isDirectory();
		}
		catch(final Exception ioEx)
		{
			isDirectory = false;
		}
		return isDirectory;
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final void close() throws IOException
	{
		if(this.inputStream != null)
		{
			this.inputStream.close();
			this.inputStream = null;
		}
        if(this.outputStream != null)
        {
        	this.outputStream.close();
        	// Nulling lets a later getter open a fresh stream.
        	this.outputStream = null;
        }
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final InputStream getInputStream() throws FileNotFoundException
	{
		if(this.inputStream == null)
		{
			// Throws FileNotFoundException for a missing file or a directory. Repeated calls share
			// one stream and so one read position.
			this.inputStream =  new FileInputStream(file);
		}
		return this.inputStream;
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public final OutputStream getOutputStream() throws FileNotFoundException
	{
		// Read-only storage is refused before any stream is opened, even for put or append.
		if(!this.storageWritable)
		{
			throw new RuntimeException("No rights for writing to " + this.path);
		}
		if(this.outputStream == null) //only create output stream if it has not already been created
		{
			switch(this.requestType)
			{
			    case REQUEST_PUT:
			    	// Truncates any existing content.
			    	this.outputStream = new FileOutputStream(file);
		    	break;
			    case REQUEST_APPEND:
			    	this.outputStream = new FileOutputStream(file, true);
		    	break;
			}
		}
		return this.outputStream;
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public final Hashtable listEntries()
	{
		final Hashtable entryNamesTable = new Hashtable();
		String[] dirEntries;
		File dir;
		dir = new File(this.path);
		if(dir.exists() && dir.isDirectory())
		{
			dirEntries = dir.list();
			for(int i = 0; i < dirEntries.length; i++)
			{
				// Keys are index strings "0", "1" and so on, in the order File.list returns, which
				// isn't guaranteed to be sorted.
				entryNamesTable.put(String.valueOf(i), dirEntries[i]);
			}
		}
		return entryNamesTable;
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// rethrows the given exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// Same mechanism as in the UDP transport: an unchecked cast that erasure turns into a
		// plain rethrow.
		throw (T) thrown;
	}
}
