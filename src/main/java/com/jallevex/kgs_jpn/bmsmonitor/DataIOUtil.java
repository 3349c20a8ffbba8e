/*
 * Wraps file storage for the app under one base folder, chosen once per instance as the cache
 * directory or else the external app files directory with an internal fallback. setDataFile and
 * its dated variant build base/subDir/fileName paths and create the folders on the way. The text,
 * copy and delete helpers then act on those File objects. Text goes line by line through
 * default-charset readers and writers, and most failures come back as false or null rather than
 * exceptions. Directory copy and delete recurse through copyDirSub and deleteDataSub.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataIOUtil {

	protected Context m_context;
	protected boolean m_useCacheDir;
	protected BmsWindowLink m_wl;
	
	public DataIOUtil(Context c, boolean isCache) {
		m_context = c;
		m_useCacheDir = isCache;
		m_wl = BmsWindowLink.getInstance();
	}

	//ファイル名の指定を無視してベースのフォルダを取得する
	
	public File getBaseDir() {
		if (m_useCacheDir) {
			return m_context.getCacheDir();
		}
		else {
			// getExternalFilesDir returns null when shared storage is not available, so the
			// internal files directory is used then; the cache branch has no such fallback.
			File baseDir = m_context.getExternalFilesDir(null);
			if (baseDir == null) {
				baseDir = m_context.getFilesDir();
			}
			return baseDir;
		}
	}
	
	/**
	 * Builds getBaseDir()/base[/subDir][/fileName] and creates base and subDir as directories, but
	 * never the file itself. For example, base "log", subDir null and fileName "a.txt" give
	 * <base>/log/a.txt, with only log created. A null fileName returns the directory, and any
	 * exception gives null.
	 */
	public File setDataFile(String base, String subDir, String fileName) {
		try {
			File newFile;
			newFile = new File(getBaseDir(), base);
			newFile.mkdirs();
			if (subDir != null) {
				newFile = new File(newFile, subDir);
				newFile.mkdirs();
			}
			if (fileName != null) {
				newFile = new File(newFile, fileName);
			}
			return newFile;
		} catch (Exception e) {
			return null;
		}
	}

	//日時を使ったユニークなファイル名を作る
	public File setUniqueDataFile(String base, String subDir, String fileNameHeader, String fileNameTail) {
		//日時を取得
		Calendar calendar = Calendar.getInstance();
		// Calendar months are 0-based, hence the +1. Year, month, day, 24-hour hour, minute and
		// second fill the resource format, so names are unique only to the second: two calls in
		// the same second yield the same file.
		String str = String.format(m_context.getString(R.string.unique_file_datetime_format).toString(),
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH) + 1,
			calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND)
		);
		return setDataFile(base, subDir, fileNameHeader + str + fileNameTail);
	}
	
	/**
	 * Creates the folders as setDataFile does and returns bare entry names, not paths; File.list
	 * gives null when the path is not a readable directory.
	 */
	public String[] getDataFileList(String base, String subDir) {
		File targFile;
		try {
			targFile = new File(getBaseDir(), base);
			targFile.mkdirs();
			if (subDir != null) {
				targFile = new File(targFile, subDir);
				targFile.mkdirs();
			}
			return targFile.list();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Puts "\n" after every line, so lines "a" and "b" come back as "a\nb\n" and an empty file as
	 * "".
	 */
	public String loadString(File targFile) {
		List<String> strList = loadStringList(targFile);
		if (strList == null) {
			return null;
		}
		return strListToString(strList, "\n");
	}

	/**
	 * Replaces the file's contents with str; any IOException, such as an unopenable path, yields
	 * false.
	 */
	public boolean saveString(File targFile, String str) {
		try {
		    FileWriter filewriter = new FileWriter(targFile);
		    BufferedWriter bw = new BufferedWriter(filewriter);
		    bw.write(str);
		    bw.close();
		    return true;
		} catch (IOException e) {
			return false;
		}
		
	}
	
	public List<String> loadStringList(File targFile) {
		return loadStringList(targFile, new ArrayList<String>());
	}
	
	/**
	 * Appends each line without its terminator to the given list and returns that same list. An
	 * IOException such as a missing file is swallowed, leaving whatever lines were read before it.
	 */
	public List<String> loadStringList(File targFile, List<String> strList) {
		try {
			String str;
			FileReader filereader;
			filereader = new FileReader(targFile);
			BufferedReader br;
			br = new BufferedReader(filereader);
			while ((str = br.readLine()) != null) {
				strList.add(str);
			}
			br.close();
		} catch (IOException e) {
		}
		
		return strList;
	}

	/**
	 * Each string is followed by the platform line separator, so loadStringList reads back the
	 * same lines; an existing file is replaced.
	 */
	public boolean saveStringList(File targFile, List<String> strList) {
		try {
		    FileWriter filewriter = new FileWriter(targFile);
		    BufferedWriter bw = new BufferedWriter(filewriter);
		    for (String str : strList) {
			    bw.write(str);
			    bw.newLine();
		    }
		    bw.close();
		    return true;
		} catch (IOException e) {
			return false;
		}
		
	}
	
	public boolean saveStringList(File targFile, String[] strList) {
		try {
		    FileWriter filewriter = new FileWriter(targFile);
		    BufferedWriter bw = new BufferedWriter(filewriter);
		    for (String str : strList) {
			    bw.write(str);
			    bw.newLine();
		    }
		    bw.close();
		    return true;
		} catch (IOException e) {
			return false;
		}
		
	}
	
	/**
	 * The separator follows every element including the last, so ["a","b"] with "," gives "a,b,".
	 * A null separator just concatenates, and an empty list gives "".
	 */
	public static String strListToString(List<String> strList, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String name : strList) {
			sb.append(name);
			if (separator != null) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, overwriting targ. Both streams are closed
	 * in finally with close errors ignored. Any open or read failure returns false, possibly after
	 * part of targ was written.
	 */
	public boolean copyData(File src, File targ) {
		boolean res = false;
		DataInputStream fin = null;
		DataOutputStream fout = null;
		try {
			byte[] buf = new byte[4096];
			int rbytes;
			fin = new DataInputStream(
				new BufferedInputStream(new FileInputStream(src)));
			fout = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(targ)));
			while (-1 != (rbytes = fin.read(buf))) {
				fout.write(buf, 0, rbytes);
			}
			res = true;
		} catch (FileNotFoundException e) {
			res = false;
		} catch (IOException e) {
			res = false;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
		return res;
	}
	
	public boolean copyDir(File src, File targ) {
		if (!src.exists()) {
			return false;
		}
		
		// A plain file is copied directly; for a directory, targ must already be a directory or be
		// creatable, otherwise false is returned before anything is copied.
		if (!src.isDirectory()) {
			// ファイルだった場合
			return copyData(src, targ);
		}

		// ディレクトリだった場合
		if (!targ.exists()) {
			if (!targ.mkdirs()) {
				return false;
			}
		} else {
			if (!targ.isDirectory()) {
				return false;
			}
		}
		return copyDirSub(src, targ);
	}

	/**
	 * Missing subdirectories are made in targ before descending, and files go through copyData. A
	 * failed file copy, or an entry that exists in targ as a non-directory, ends this level's walk
	 * with false and leaves earlier copies in place. A null listing throws inside the try and
	 * gives false.
	 */
	public boolean copyDirSub(File src, File targ) {
		boolean res = false;
		try {
			String fileArray[];
			fileArray = src.list();
			for (int i = 0; i < fileArray.length; i++) {
				File srcFile = new File(src, fileArray[i]);
				if (srcFile.exists()) {
					File targFile = new File(targ, fileArray[i]);
					if (srcFile.isDirectory()) {
						if (!targFile.exists()) {
							if (!targFile.mkdirs()) {
								return false;
							}
						} else {
							if (!targFile.isDirectory()) {
								return false;
							}
						}
						copyDirSub(srcFile, targFile);
					} else {
						if (!copyData(srcFile, targFile)) {
							return false;
						}
					}
				}
			}
			res = true;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	/**
	 * Works on the external files directory directly, not on getBaseDir, so m_useCacheDir has no
	 * effect here. A null external directory throws inside the try and yields false.
	 */
	public boolean deleteAllData() {
		boolean res;
		try {
			File folder = m_context.getExternalFilesDir(null);
			if (folder.exists()) {
				if (!deleteDataSub(folder)) {
					return false;
				}
				folder.delete();
			}
			res = true;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	/**
	 * A missing base counts as nothing to rename and returns true, while a missing target or an
	 * existing newName returns false.
	 */
	public boolean renameDataFolder(String base, String target, String newName) {
		try {
			File targFolder = new File(getBaseDir(), base);
			if (!targFolder.exists()) {
				return true;
			}
			targFolder = new File(targFolder, target);
			if (!targFolder.exists()) {
				return false;
			}
			File newFolder = new File(getBaseDir(), base);
			newFolder = new File(newFolder, newName);
			if (newFolder.exists()) {
				return false;
			}

			targFolder.renameTo(newFolder);
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Empties base/target, or base itself when target is null, but keeps the folder; a folder that
	 * does not exist returns true.
	 */
	public boolean deleteData(String base, String target) {
		try {
			File targFolder = new File(getBaseDir(), base);
			if (!targFolder.exists()) {
				return true;
			}
			if (target != null) {
				targFolder = new File(targFolder, target);
				if (!targFolder.exists()) {
					return true;
				}
			}
			deleteDataSub(targFolder);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean deleteDataFolder(String base, String target) {
		try {
			File targFolder = new File(getBaseDir(), base);
			if (!targFolder.exists()) {
				return true;
			}
			if (target != null) {
				targFolder = new File(targFolder, target);
				if (!targFolder.exists()) {
					return true;
				}
			}
			deleteDataSub(targFolder);
			targFolder.delete();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Deletes depth first, because File.delete removes only empty directories. Each entry is made
	 * owner-writable when needed, and a failed nested pass returns false at once. A null listing,
	 * as File.list gives for a non-directory, throws inside the try and gives false.
	 */
	protected boolean deleteDataSub(File targFolder) {
		boolean res;
		try {
			String fileArray[];
			fileArray = targFolder.list();
			for (int i = 0; i < fileArray.length; i++) {
				File targ = new File(targFolder, fileArray[i]);
				if (targ.exists()) {
					if (!targ.canWrite()) {
						targ.setWritable(true, true);
					}
					if (targ.isDirectory()) {
						if (!deleteDataSub(targ)) {
							return false;
						}
					}
					targ.delete();
				}
			}
			res = true;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	public boolean changeBaseStorage() {
		return true;
	}

}
