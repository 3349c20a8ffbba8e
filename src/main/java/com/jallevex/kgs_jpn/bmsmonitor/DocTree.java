/*
 * Browses a directory tree through DocumentFile, rooted at an app-specific external files folder,
 * a file: URI or a document tree URI. m_docPath is a stack of directories: its first entry is the
 * root and its last is the current directory. listUp and checkChange fill m_docList with the
 * current directory's children sorted by name, and the index-based getters, remove and findFile
 * all work on that list. pushDir and setCurrentPath do not reload the list, so listUp has to run
 * before indexes refer to the new directory.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocTree {

	/**
	 * If the resulting document does not exist, m_docPath stays empty, so getRoot and getDir
	 * return null and getDirName returns an empty string.
	 */
	public DocTree(Context context, String dir_name) {
		m_context = context;
		m_fileSizeUtil = new FileSizeUtil(m_context);
		m_dateTimeUtil = new DateTimeUtil(m_context);

		File dir = context.getExternalFilesDir(dir_name);
		m_docPath = new ArrayList<DocumentFile>();
		m_docList = new ArrayList<DocumentFile>();

		DocumentFile doc = DocumentFile.fromFile(dir) ;

		if(doc != null && doc.exists())
			m_docPath.add(doc) ;
		return;
	}
	public DocTree(Context context, Uri doc_uri) {
		m_context = context;
		m_fileSizeUtil = new FileSizeUtil(m_context);
		m_dateTimeUtil = new DateTimeUtil(m_context);

		m_docPath = new ArrayList<DocumentFile>();
		m_docList = new ArrayList<DocumentFile>();

		DocumentFile doc = null ;
		// A file: URI is wrapped as a plain file; any other scheme goes through fromTreeUri.
		if(doc_uri.getScheme().equals("file")) {
			String path = doc_uri.getPath() ;
			File file = new File(path);
			doc = DocumentFile.fromFile(file);
		} else
			doc = DocumentFile.fromTreeUri(m_context, doc_uri);

		if(doc != null && doc.exists())
			m_docPath.add(doc) ;
		return;
	}

	public boolean isBusy() {
		return m_inBusy;
	}
	/**
	 * Depth of the stack including the root, so 1 means the root itself is current.
	 */
	public int nest() {
		return m_docPath.size() ;
	}
	public DocumentFile getRoot() {
		if(m_docPath.size() == 0)
			return null ;
		return m_docPath.get(0) ;
	}

	public DocumentFile getDir() {
		if(m_docPath.size() == 0)
			return null ;
		return m_docPath.get(m_docPath.size() - 1) ;
	}
	public String getDirName() {
		if(m_docPath.size() == 0)
			return "" ;
		return m_docPath.get(m_docPath.size() - 1).getName() ;
	}
	/**
	 * Only an existing directory is pushed, and m_docList still holds the previous directory's
	 * children until listUp runs.
	 */
	public boolean pushDir(DocumentFile doc) {
		if(doc == null) {
			return false ;
		} else if(!doc.isDirectory()) {
			return false ;
		} else if(!doc.exists()) {
			return false ;
		} else {
			m_docPath.add(doc) ;
		}
		return true ;
	}
	/**
	 * Returns -1 at the root. Otherwise it reloads the parent's listing and returns the position
	 * of the directory just left, so it can be reselected, or 0 if that name is no longer listed.
	 */
	public int popDir() {
		if(m_docPath.size() <= 1)
			return -1 ;
		int idx = m_docPath.size() - 1 ;
		DocumentFile top_doc = m_docPath.get(idx) ;
		m_docPath.remove(idx) ;

		listUp(null) ;
		int recovery = findFile(top_doc.getName()) ;
		if(recovery < 0 )
			return 0 ;
		return recovery ;
	}

	/**
	 * The root is left out and every name gets a trailing separator, so root/A/B gives "A;B;", the
	 * form that setCurrentPath splits back apart.
	 */
	public String getCurrentPath() {
		StringBuilder path = new StringBuilder() ;
		for(int i = 1 ; i < m_docPath.size() ; i++ ) {
			path.append(m_docPath.get(i).getName() + ";") ;
		}
		return path.toString() ;

	}
	/**
	 * Resets to the root, then descends one name at a time. At the first name that is missing or
	 * not a directory it stops, leaving the deepest directory reached as current.
	 */
	public void setCurrentPath(String path) {
		if(m_docPath.size() < 1)
			return ;
		DocumentFile work_doc = m_docPath.get(0) ;
		m_docPath.clear();
		m_docPath.add(work_doc);
		// With a limit of 0, split drops trailing empty strings, so "A;B;" gives only A and B.
		String work_pathes[] = path.split(";", 0) ;
		for(int i = 0 ; i < work_pathes.length; i++) {
			work_doc = work_doc.findFile(work_pathes[i]) ;
			if(work_doc == null)
				return ;
			if(!pushDir(work_doc))
				return ;
		}
		return ;
	}

	/**
	 * If file_list is given, it gets the same names in the same sorted order, so its positions
	 * match m_docList indexes. The directory stack must not be empty.
	 */
	public void listUp(List<String> file_list ) {
		m_inBusy = true ;

		m_docList.clear();
		if(file_list != null)
			file_list.clear();

		DocumentFile doc = m_docPath.get(m_docPath.size() - 1) ;
		DocumentFile[] doc_objs = doc.listFiles() ;
		for(DocumentFile doc_obj : doc_objs) {
			m_docList.add(doc_obj);
		}

		sortByName() ;
		if(file_list != null) {
			for(DocumentFile f : m_docList) {
				file_list.add(f.getName()) ;
			}
		}
		m_inBusy = false ;
	}
	// Syncs m_docList with the current directory; returns the index of the first added entry,
	// the position of a removed entry, or -1 when nothing changed.
	public int checkChange( ) {
		int changedFileIndex = -1 ;
		if(m_docPath.size() == 0)
			return changedFileIndex ;

		DocumentFile doc = m_docPath.get(m_docPath.size() - 1) ;
		DocumentFile[] doc_objs = doc.listFiles() ;
		List<DocumentFile> newDocs = new ArrayList<DocumentFile>() ;
		for(DocumentFile doc_obj : doc_objs) {
			newDocs.add(doc_obj);
		}

		// Walking backwards means removing entry i does not shift entries still to be checked.
		// Each match is taken out of newDocs so it is not counted twice, which leaves only the
		// additions there.
		for(int i = m_docList.size() - 1 ;  i >= 0 ; i-- ) {
			int newDocListIdx ;
			for(newDocListIdx = 0 ; newDocListIdx < newDocs.size() ; newDocListIdx++ ) {
				if(isSameDoc(newDocs.get(newDocListIdx), m_docList.get(i))) {
					break ;
				}
			}
			if(newDocListIdx >= newDocs.size()) {
				m_docList.remove(i);
				// Points at the entry that slid into the removed slot, or at the new last entry
				// when the last one was removed. Removing the only entry gives -1.
				changedFileIndex = (i < m_docList.size())? i : (m_docList.size() - 1) ;
			} else {
				newDocs.remove(newDocListIdx) ;
			}
		}
		// Additions win over removals. For example, an old list [a,b,c] and a listing [a,c,d]: b
		// is removed at index 1, then d sorts to index 2, and 2 is returned.
		if(newDocs.size() > 0) {
			for (DocumentFile d : newDocs) {
				m_docList.add(d) ;
			}
			sortByName();

			for(int i = 0 ; i < m_docList.size() ; i++ ) {
				// indexOf finds these exact objects, which were just copied from newDocs into
				// m_docList.
				int newDocListIdx = newDocs.indexOf(m_docList.get(i));
				if(newDocListIdx >= 0 ) {
					changedFileIndex = i ;
					break ;
				}
			}
		}
		return changedFileIndex ;

	}

	public int size() {
		return m_docList.size() ;
	}

	public DocumentFile getSubDoc(int listIdx) {
		if(listIdx >= m_docList.size())
			return null ;
		return m_docList.get(listIdx) ;
	}

	public int indexOf(DocumentFile doc) {
		return m_docList.indexOf(doc) ;
	}

	/**
	 * Entries count as unchanged only if name, length and modification time all match, so a file
	 * rewritten in place shows up in checkChange as one removal plus one addition.
	 */
	static public boolean isSameDoc(DocumentFile doc1, DocumentFile doc2) {
		if(!doc1.getName().equals(doc2.getName())) {
			return false ;
		} else if(doc1.length() != doc2.length()) {
			return false ;
		} else return doc1.lastModified() == doc2.lastModified();
	}

	public boolean exists(int i) {
		if(i >= m_docList.size())
			return false ;
		return m_docList.get(i).exists() ;
	}

	public String filename(int i) {
		if(i >= m_docList.size())
			return "" ;
		return m_docList.get(i).getName() ;
	}

	public String filesize(int i) {
		if(i >= m_docList.size())
			return "" ;
		DocumentFile doc = m_docList.get(i) ;
		if(doc.isDirectory()) {
			return m_context.getText(R.string.folder_name).toString();
		}
		return m_fileSizeUtil.getDispSize(doc.length());
	}

	public String filetime(int i) {
		if(i >= m_docList.size())
			return "" ;
		return m_dateTimeUtil.getDispDateTime(m_docList.get(i).lastModified());
	}

	public int findFile(String name) {
		for(DocumentFile file : m_docList) {
			if(file.getName().equals(name))
				return m_docList.indexOf(file);
		}
		return -1 ;
	}

	public int makeDir(String name) {
		DocumentFile current = getDir();
		if(current == null)
			return -1 ;
		DocumentFile doc = current.createDirectory(name) ;
		if(doc == null)
			return -1 ;
		listUp(null);
		return findFile(name) ;
	}

	/**
	 * m_docList is not updated here, so the removed entry stays listed until listUp or checkChange
	 * runs.
	 */
	public boolean remove(int i) {
		if(i >= m_docList.size())
			return false ;
		try {
			Uri uri = m_docList.get(i).getUri() ;
			if (uri.getScheme().equals("file")) {
				String path = uri.getPath();
				File file = new File(path);
				deleteFileRecursive(file) ;
			} else {
				DocumentsContract.deleteDocument(m_context.getContentResolver(), uri);
			}
		} catch (Exception ex) {
		}

		return true ;
	}

	/**
	 * Deletes entries from last to first. The first exception ends the loop and gives false,
	 * leaving the later-visited entries untouched.
	 */
	public boolean removeAll() {
		boolean result = true ;
		try {
			for (int i = m_docList.size() - 1; i >= 0; i--) {
				Uri uri = m_docList.get(i).getUri() ;
				if (uri.getScheme().equals("file")) {
					String path = uri.getPath() ;
					File file = new File(path) ;
					deleteFileRecursive(file) ;
				} else {
					DocumentsContract.deleteDocument(m_context.getContentResolver(), uri);
				}
			}
		} catch(Exception ex) {
			result = false ;
		}
		return result ;
	}

	/**
	 * True when the current directory lies anywhere beneath target_doc, compared by URI.
	 */
	public boolean isParDir(DocumentFile target_doc) {
        if (!target_doc.isDirectory())
            return false;
		DocumentFile current = getDir();
        if (current == null)
            return false;
        return isParDirSub(target_doc, current);
    }
	/**
	 * A depth-first walk over target_doc's whole subtree, listing every directory it enters.
	 */
	static public boolean isParDirSub(DocumentFile target_doc, DocumentFile current) {
        DocumentFile[] sub_doc_objs = target_doc.listFiles();
        for (DocumentFile sub_doc : sub_doc_objs) {
            if (sub_doc.getUri().equals(current.getUri()))
                return true;
            if (!sub_doc.isDirectory())
                continue;
            if (isParDirSub(sub_doc, current))
                return true;
        }
        return false;
    }
	/**
	 * Holds each name, read once per entry, so the comparator does not call getName on every
	 * comparison.
	 */
	protected class FileInfo {
		DocumentFile doc = null ;
		String filename = "" ;
		FileInfo(DocumentFile d) {
			super();
			doc = d ;
			filename = doc.getName() ;
		}
	}
	/**
	 * String.compareTo orders by character code and is case-sensitive, so "B" sorts before "a".
	 */
	protected void sortByName() {
		List<FileInfo> fileInfo_list = new ArrayList<FileInfo>() ;
		for (DocumentFile f:m_docList) {
			fileInfo_list.add(new FileInfo(f)) ;
		}
		Collections.sort(fileInfo_list, new Comparator<FileInfo>() {
			@Override public int compare(FileInfo f1, FileInfo f2) {
				return f1.filename.compareTo(f2.filename);
			}
		});
		m_docList.clear();
		for(FileInfo f : fileInfo_list) {
			m_docList.add(f.doc) ;
		}
	}

	/**
	 * Children are deleted first because File.delete removes only empty directories. The walk
	 * stops at the first child that fails, and a file that is already missing counts as success.
	 */
	protected boolean deleteFileRecursive(File file) {
		try {
			if (!file.exists())
				return true ;
			if (!file.canWrite())
				file.setWritable(true, true);

			if (file.isDirectory()) {
				String[] children = file.list();
				for (int i = 0; i < children.length; i++) {
					File childFile = new File(file, children[i]) ;
					if(!childFile.exists())
						continue ;

					boolean success = deleteFileRecursive(childFile);
					if (!success) {
						return false;
					}
				}
			}
			file.delete() ;
		} catch(Exception ex) {
			return false ;
		}

		return true ;
	}

    protected Context m_context = null ;
	protected DateTimeUtil m_dateTimeUtil ;
	protected FileSizeUtil m_fileSizeUtil ;
	/**
	 * Element 0 is the root; the last element is the current directory.
	 */
	protected List<DocumentFile> m_docPath ;
	/**
	 * Children of the current directory in sorted order; every index argument refers to this list.
	 */
	protected List<DocumentFile> m_docList ;

	/**
	 * Set while listUp runs; read through isBusy.
	 */
	protected boolean m_inBusy = false ;
}
