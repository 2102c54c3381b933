/*
 * Handles text and objects in the app's private file storage. readFile and writeFile read and
 * replace a named file through the Context, and encodeObject and decodeObject turn a Serializable
 * into a Base64 string and back. Failures are reported in different ways: readFile and
 * decodeObject throw a plain Exception, writeFile prints and carries on, and encodeObject returns
 * null.
 */
package app.bubbles.ui;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

public class FileStorage {
	/**
	 * space decides whether each line keeps a trailing "\n"; with false the lines are joined
	 * directly, so a file holding "a\nb" reads as "ab". Line endings are normalised either way.
	 */
	public static String readFile(Context context, String filename, boolean space) throws Exception {
		StringBuffer datax = new StringBuffer();
		try {
			// A missing file is created empty and the method returns "", so a first read succeeds;
			// it throws only when the file cannot be created or reading fails.
			InputStream in = context.openFileInput(filename);
			if ( in != null) {
				InputStreamReader tmp=new InputStreamReader(in);
				BufferedReader reader=new BufferedReader(tmp);
				String str;
				while (( str = reader.readLine()) != null) {
					datax.append( str ).append(space?"\n":"");
				}
				in.close();
			}
	 	} catch (java.io.FileNotFoundException e) {
			new StringBuilder().append("FileNot Found in ReadSettings filename = ").append(filename);
			// Create the missing file
			try {
				context.openFileOutput(filename, Context.MODE_PRIVATE).close();
			} catch (FileNotFoundException ex) {
				throw new Exception("File not found");
			}
		} catch (java.io.IOException e) {
			new StringBuilder().append("IO Error in ReadSettings filename = ").append(filename);
			throw new Exception("Error in file");
		}
		return datax.toString();
	}

	public static void writeFile(Context context, String data, String filename) {
		OutputStreamWriter out=null;
		FileOutputStream outps = null;
		try {
			// MODE_PRIVATE replaces any existing content. Any failure is printed and swallowed, so
			// callers cannot tell whether the write happened.
			outps = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out = new OutputStreamWriter(outps);
			out.write(data);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out!=null)
					out.close();
				if (outps!=null)
					outps.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String encodeObject(Serializable o) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Serialization writes into a byte array that is then Base64-encoded in a second pass.
			// Closing the Base64 stream before reading baos flushes its final padded block.
			ObjectOutputStream oos= new ObjectOutputStream(baos);
			oos.writeObject(o);
			byte[] data = baos.toByteArray();
			baos.close();
			baos = new ByteArrayOutputStream();
			Base64OutputStream base64 = new Base64OutputStream(baos, Base64.DEFAULT);
			base64.write(data);
			base64.close();
			baos.close();
			return new String(baos.toByteArray());
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
	}

	public static Object decodeObject(String str) throws Exception {
		ObjectInputStream ois=null;
		try {
			// getBytes uses the platform default charset, as new String does in encodeObject. Any
			// failure, including bad Base64 or a class that cannot be found, comes out as an
			// Exception with the message "File not found".
			ois = new ObjectInputStream(new Base64InputStream(new ByteArrayInputStream(str.getBytes()), Base64.DEFAULT));
			return ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("File not found");
		}
	}

}
