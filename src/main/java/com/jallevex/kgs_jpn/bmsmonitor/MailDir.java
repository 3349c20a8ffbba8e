/*
 * Keeps one mail folder's list of mail references, split into a live list and a trash can, and
 * stores it as an XML header list under the "Mailer" data folder. openDir shares one instance per
 * folder name and counts opens. The last closeDir refreshes and saves, while the last removeDir
 * deletes the folder data instead. Each reference has a mail number, and m_nextMailNumber stays
 * one above the highest known number so new entries get rising numbers. Headers are fetched lazily
 * from the MailStore named in each reference.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailDir {
	/**
	 * Registry keyed by folder name. openDir hands out the same instance while its open count is
	 * above zero, and the last close or remove drops it from here.
	 */
	protected static Map<String, MailDir> registeredInstances = new HashMap<String, MailDir>();
	/**
	 * Each call must be balanced by one closeDir or removeDir. A new instance is loaded from
	 * Headers.xml and then refreshed, which drops removed headers and sorts entries into list or
	 * trash by their trashData flag.
	 */
	public static MailDir openDir(Context context, String folderName) {
		if (MailDir.registeredInstances.containsKey(folderName)){
			MailDir instance = MailDir.registeredInstances.get(folderName);
			instance.m_openCount++;
			return instance;
		}
		MailDir instance = new MailDir(context);
		instance.loadRefs(folderName);
		instance.m_openCount++;
		instance.refresh();
		MailDir.registeredInstances.put(folderName, instance);
		return instance;
	}
	/**
	 * Extra calls past the number of opens are ignored. Example: after two opens, the first close
	 * only lowers the count to 1, and the second refreshes, writes Headers.xml and unregisters the
	 * folder.
	 */
	public void closeDir() {
		if (m_openCount <= 0)return;
		m_openCount--;
		if (m_openCount == 0){
			refresh();
			saveRefs();
			if (MailDir.registeredInstances.containsKey(m_folderName)){
				MailDir.registeredInstances.remove(m_folderName);
			}
		}
	}
	/**
	 * m_removed is set even when the count is already zero, which makes later saveRefs calls
	 * return true without writing. On the last release the whole data folder is deleted instead of
	 * saved.
	 */
	public void removeDir() {
		m_removed = true;
		if (m_openCount <= 0)return;
		m_openCount--;
		if (m_openCount == 0){
			eraseRefs();
			if (MailDir.registeredInstances.containsKey(m_folderName)){
				MailDir.registeredInstances.remove(m_folderName);
			}
		}
	}

	protected static MailDir m_activeInstance;
	/**
	 * Hand-off table. pushSharedInstance stores an instance under a fresh rising id, and
	 * popSharedInstance returns it once and forgets it, giving null for unknown or already-taken
	 * ids.
	 */
	protected static Map<Integer, MailDir> sharedInstances = new HashMap<Integer, MailDir>();
	protected static int nextSharedID = 1;
	public static int pushSharedInstance(MailDir instance){
		int id = nextSharedID++;
		sharedInstances.put(id, instance);
		return id;
	}
	public static MailDir popSharedInstance(int id){
		if (!sharedInstances.containsKey(id))return null;
		MailDir instance = sharedInstances.get(id);
		sharedInstances.remove(id);
		return instance;
	}

	protected Context m_context;
	/**
	 * Live entries. m_trashCan holds entries whose header has trashData set. Both lists follow
	 * m_reverseOrder: newest at index 0 when it is true.
	 */
	protected List<MailRef> m_list;
	protected List<MailRef> m_trashCan;
	public boolean isReverseOrder(){return m_reverseOrder;}
	/**
	 * Stays true for instances made by openDir, because it uses the one-argument constructor.
	 */
	protected boolean m_reverseOrder = true;

	protected final int firstMailNumber = 1;
	/**
	 * New entries take this value and then increment it. Removal code lowers it again when the
	 * highest number leaves.
	 */
	protected int m_nextMailNumber;
	protected String m_folderName;
	protected int m_openCount;
	protected boolean m_removed;

	public MailDir(Context in_context){
		m_context = in_context;
		m_nextMailNumber = firstMailNumber;
		m_list = new ArrayList<MailRef>();
		m_trashCan = new ArrayList<MailRef>();
	}
	public MailDir(Context in_context, boolean reverseOrder){
		m_context = in_context;
		m_nextMailNumber = firstMailNumber;
		m_list = new ArrayList<MailRef>();
		m_trashCan = new ArrayList<MailRef>();
		m_reverseOrder = reverseOrder;
	}
	/**
	 * Entries whose header can no longer be found in their store are dropped, but their numbers
	 * still raise nextNumber. Trashed entries also land in m_list here; the refresh in openDir
	 * moves them. With reverse order each entry is inserted at the front, so the file order is
	 * reversed. A missing or unparsable file returns false and leaves the lists empty, but the
	 * folder name is already set, so a later save still writes.
	 */
	protected boolean loadRefs(String folderName){
		m_folderName = folderName;
		DataIOUtil IO = new DataIOUtil(m_context, false);
		File dataFile = IO.setDataFile("Mailer", m_folderName, "Headers.xml");
		String xmlString = IO.loadString(dataFile);
		if (xmlString == null)return false;
		MailRefList l = MailRefList.parseString(xmlString);
		if (l == null)return false;
		int nextNumber = firstMailNumber;
		for (MailRef mr : l.list){
			if (mr.mailNumber >= nextNumber){
				nextNumber = mr.mailNumber + 1;
			}
			mr.mailDir = this;
			MailHeader header = getHeader(mr);
			if (header != null){
				if (m_reverseOrder){
					m_list.add(0, mr);
				}else{
					m_list.add(mr);
				}
			}
		}
		m_nextMailNumber = nextNumber;
		return true;
	}
	/**
	 * After removeDir nothing is written and true is returned. With reverse order every entry is
	 * inserted at index 0, so the trash comes first and each list is written reversed. loadRefs
	 * reverses the file order again on the next load.
	 */
	public boolean saveRefs(){
		if (m_removed)return true;
		if (m_folderName == null)return false;
		DataIOUtil IO = new DataIOUtil(m_context, false);
		File dataFile = IO.setDataFile("Mailer", m_folderName, "Headers.xml");
		MailRefList l = new MailRefList();
		l.nextMailNumber = m_nextMailNumber;
		if (m_reverseOrder){
			for (MailRef mr : m_list){
				l.list.add(0, mr);
			}
			for (MailRef mr : m_trashCan){
				l.list.add(0, mr);
			}
		}else{
			for (MailRef mr : m_list){
				l.list.add(mr);
			}
			for (MailRef mr : m_trashCan){
				l.list.add(mr);
			}
		}
		String xmlString = l.toString();
		boolean result = IO.saveString(dataFile, xmlString);
		return result;
	}
	public boolean eraseRefs(){
		if (m_folderName == null)return false;
		DataIOUtil IO = new DataIOUtil(m_context, false);
		IO.deleteDataFolder("Mailer", m_folderName);
		return true;
	}
	/**
	 * The header is added to the target folder first, then removed here without marking its data
	 * removed, so the stored mail stays usable by the target folder.
	 */
	public boolean moveTo(int index, MailFolder folder){
		MailRef mi = m_list.get(index);
		folder.addEntry(m_context, mi.header);
		removeEntry(index, false);
		return true;
	}
	/**
	 * Locked entries (lockTime above zero) are skipped, and the count of moved entries is
	 * returned. Indices are walked downward so each removal does not shift entries still to visit.
	 * In reverse order the range is start down to 0, otherwise the list end down to start.
	 */
	public int moveMailsTo(int start, MailFolder folder){
		int counter = 0;
		if (m_reverseOrder){
			for (int index = start; index >= 0; index--){
				MailRef mi = m_list.get(index);
				if (mi.header.lockTime > 0)continue;
				folder.addEntry(m_context, mi.header);
				removeEntry(index, false);
				counter++;
			}
		}else{
			for (int index = m_list.size() - 1; index >= start; index--){
				MailRef mi = m_list.get(index);
				if (mi.header.lockTime > 0)continue;
				folder.addEntry(m_context, mi.header);
				removeEntry(index, false);
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Copy of the live entries followed by the trash entries; changing the returned list does not
	 * change this directory.
	 */
	public ArrayList<MailRef> all(){
		ArrayList<MailRef> out = new ArrayList<MailRef>();
		for(MailRef mr : m_list){
			out.add(mr);
		}
		for(MailRef mr : m_trashCan){
			out.add(mr);
		}
		return out;
	}
	/**
	 * Renumbers from 1 in ascending stored order, trash first and then live entries. In reverse
	 * order each list is walked from its end. Example: one trash entry and two live entries get 1,
	 * then 2 and 3, leaving m_nextMailNumber at 4.
	 */
	public void resetMailNumbers(){
		m_nextMailNumber = firstMailNumber;
		if (m_reverseOrder){
			for(int i = m_trashCan.size() - 1; i >= 0; i--){
				MailRef mr = m_trashCan.get(i);
				mr.mailNumber = m_nextMailNumber++;
			}
			for(int i = m_list.size() - 1; i >= 0; i--){
				MailRef mr = m_list.get(i);
				mr.mailNumber = m_nextMailNumber++;
			}
		}else{
			for(MailRef mr : m_trashCan){
				mr.mailNumber = m_nextMailNumber++;
			}
			for(MailRef mr : m_list){
				mr.mailNumber = m_nextMailNumber++;
			}
		}
	}
	/**
	 * Scans both lists. Empty lists give 1; numbers 3 and 7 give 8.
	 */
	public int getNextMailNumber(){
		int nextNumber = firstMailNumber;
		for(MailRef mr : m_list){
			if(mr.mailNumber >= nextNumber)nextNumber = mr.mailNumber + 1;
		}
		for(MailRef mr : m_trashCan){
			if(mr.mailNumber >= nextNumber)nextNumber = mr.mailNumber + 1;
		}
		return nextNumber;
	}
	/**
	 * Matches by object identity, not equality, and searches only the live list; returns -1 when
	 * absent.
	 */
	public int searchIndex(MailHeader header){
		for(int i = 0; i < m_list.size(); i++){
			if (m_list.get(i).header == header)return i;
		}
		return -1;
	}
	public int countNotReadMails(){
		int counter = 0;
		for(int i = 0; i < m_list.size(); i++){
			MailRef ref = m_list.get(i);
			if (ref.header.isNotRead()){
				counter++;
			}
		}
		return counter;
	}

	/**
	 * A header already in the live list is ignored. A header with no store is resolved to the
	 * outgoing store for sending mail and the incoming store otherwise. This folder's name is
	 * written onto the header.
	 */
	protected void addEntry(MailHeader header){
		if (searchIndex(header) >= 0)return;
		MailStore store = header.mailStore;
		if (store == null){
			if (header.isSendingMail){
				store = MailStore.getOutMails(m_context);
			}else{
				store = MailStore.getInMails(m_context);
			}
		}
		MailRef mr = store.getRef(header);
		mr.mailDir = this;
		mr.mailNumber = m_nextMailNumber++;
		if (m_folderName != null){
			header.m_folderName = m_folderName;
		}
		if (m_reverseOrder){
			m_list.add(0, mr);
		}else{
			m_list.add(mr);
		}
	}
	public void removeEntry(MailHeader header, boolean removeData){
		int index = searchIndex(header);
		if (index >= 0){
			removeEntry(index, removeData);
		}
	}
	/**
	 * If the entry held the highest number, the next number is recomputed from the rest. Example:
	 * numbers 1 to 5 with next 6; removing 5 makes the next number 5. With removeData the header
	 * is marked removed before release.
	 */
	public void removeEntry(int index, boolean removeData){
		MailRef mr = m_list.get(index);
		boolean isLast = mr.mailNumber == m_nextMailNumber - 1;
		if (removeData){
			mr.header.removed = true;
		}
		mr.header.release();
		m_list.remove(index);
		if (isLast){
			m_nextMailNumber = getNextMailNumber();
		}
	}

	public void deleteEntry(MailHeader header){
		int index = searchIndex(header);
		if (index >= 0){
			deleteEntry(index);
		}
	}
	/**
	 * A locked entry is unlocked before it moves to the trash. Its mail number is kept, so
	 * undelete can put it back in number order.
	 */
	public void deleteEntry(int index){
		MailRef mr = m_list.get(index);
		if (mr.header.lockTime > 0){
			mr.header.lockData(false);
		}
		mr.header.trashData = true;
		if (m_reverseOrder){
			m_trashCan.add(0, mr);
		}else{
			m_trashCan.add(mr);
		}
		m_list.remove(index);
	}
	/**
	 * Locked entries stay in the list. The downward walk keeps indices of unvisited entries valid
	 * while entries are removed.
	 */
	public void deleteEntries(int start){
		if (m_reverseOrder){
			int insertPosition = m_trashCan.size();
			for (int index = start; index >= 0; index--){
				MailRef mr = m_list.get(index);
				if (mr.header.lockTime > 0)continue;
				mr.header.trashData = true;
				m_trashCan.add(insertPosition, mr);
				m_list.remove(index);
			}
		}else{
			for (int index = m_list.size() - 1; index >= start; index--){
				MailRef mr = m_list.get(index);
				if (mr.header.lockTime > 0)continue;
				mr.header.trashData = true;
				m_trashCan.add(0, mr);
				m_list.remove(index);
			}
		}
	}
	public boolean isEntryLocked(int index){
		MailRef mr = m_list.get(index);
		return mr.header.isDataLocked();
	}
	public void toggleLockEntry(int index){
		MailRef mr = m_list.get(index);
		mr.header.toggleLockData();
	}
	/**
	 * Counts only entries that were not locked before. Reverse order covers indices 0 through
	 * start, otherwise start through the end.
	 */
	public int lockEntries(int start){
		int counter = 0;
		if (m_reverseOrder){
			for (int index = 0; index <= start; index++){
				MailRef mr = m_list.get(index);
				if (mr.header.lockTime > 0)continue;
				mr.header.lockData(true);
				counter++;
			}
		}else{
			for (int index = start; index < m_list.size(); index++){
				MailRef mr = m_list.get(index);
				if (mr.header.lockTime > 0)continue;
				mr.header.lockData(true);
				counter++;
			}
		}
		return counter;
	}
	/**
	 * Counts only entries that were locked, over the same index range as lockEntries.
	 */
	public int unlockEntries(int start){
		int counter = 0;
		if (m_reverseOrder){
			for (int index = 0; index <= start; index++){
				MailRef mr = m_list.get(index);
				if (mr.header.lockTime <= 0)continue;
				mr.header.lockData(false);
				counter++;
			}
		}else{
			for (int index = start; index < m_list.size(); index++){
				MailRef mr = m_list.get(index);
				if (mr.header.lockTime <= 0)continue;
				mr.header.lockData(false);
				counter++;
			}
		}
		return counter;
	}
	public int unlockEntries(){
		int counter = 0;
		for (int index = 0; index < m_list.size(); index++){
			MailRef mr = m_list.get(index);
			if (mr.header.lockTime <= 0)continue;
			mr.header.lockData(false);
			counter++;
		}
		return counter;
	}
	/**
	 * Outgoing mails are skipped, and only headers that change from unread to "READ" are counted.
	 * The range follows lockEntries.
	 */
	public int setReadState(int start){
		int counter = 0;
		if (m_reverseOrder){
			for (int index = 0; index <= start; index++){
				MailRef mr = m_list.get(index);
				if (mr.header.isSendingMail)continue;
				if (mr.header.isNotRead()){
					mr.header.setStatus("READ");
					counter++;
				}
			}
		}else{
			for (int index = start; index < m_list.size(); index++){
				MailRef mr = m_list.get(index);
				if (mr.header.isSendingMail)continue;
				if (mr.header.isNotRead()){
					mr.header.setStatus("READ");
					counter++;
				}
			}
		}
		return counter;
	}
	public int setAllReadState(){
		int counter = 0;
		for (int index = 0; index < m_list.size(); index++){
			MailRef mr = m_list.get(index);
			if (mr.header.isSendingMail)continue;
			if (mr.header.isNotRead()){
				mr.header.setStatus("READ");
				counter++;
			}
		}
		return counter;
	}
	/**
	 * Each dropped entry is released, and its removed flag is set to removeData, which clears it
	 * when false. Numbering then restarts at 1 if both lists are empty, otherwise it continues
	 * after the highest remaining number.
	 */
	public void clearEntries(boolean includeLocked, boolean removeData){
		for (int index = m_list.size() - 1; index >= 0; index--){
			MailRef mr = m_list.get(index);
			if (!includeLocked && mr.header.lockTime > 0)continue;
			mr.header.removed = removeData;
			mr.header.release();
			m_list.remove(index);
		}
		if (m_list.size() == 0 && m_trashCan.size() == 0){
			m_nextMailNumber = firstMailNumber;
		}else{
			m_nextMailNumber = getNextMailNumber();
		}
	}
	/**
	 * Locked entries move only when includeLocked is set, and are unlocked first. All entries go
	 * to one fixed trash position: after the existing trash in reverse order, otherwise at the
	 * front. Walking the list downward into that fixed slot keeps the moved entries in their list
	 * order.
	 */
	public void deleteAllEntries(boolean includeLocked){
		int insertPosition = m_reverseOrder ? m_trashCan.size() : 0;
		for (int index = m_list.size() - 1; index >= 0; index--){
			MailRef mr = m_list.get(index);
			if (mr.header.lockTime > 0){
				if (!includeLocked)continue;
				mr.header.lockData(false);
			}
			mr.header.trashData = true;
			m_trashCan.add(insertPosition, mr);
			m_list.remove(index);
		}
	}
	/**
	 * The entry goes back into the live list at the place its mail number gives.
	 */
	public void undelete(int index){
		MailRef mr = m_trashCan.get(index);
		mr.header.trashData = false;
		insertEntryByNumber(mr);
		m_trashCan.remove(index);
	}
	public void undeleteAll(){
		for (int index = m_trashCan.size() - 1; index >= 0; index--){
			MailRef mr = m_trashCan.get(index);
			mr.header.trashData = false;
			insertEntryByNumber(mr);
			m_trashCan.remove(index);
		}
	}
	/**
	 * Unlike removeEntry, the data is always marked removed. The next number is recomputed when
	 * this entry held the highest one.
	 */
	public void removeTrashEntry(int index){
		MailRef mr = m_trashCan.get(index);
		boolean isLast = mr.mailNumber == m_nextMailNumber - 1;
		mr.header.removed = true;
		mr.header.release();
		m_trashCan.remove(index);
		if (isLast){
			m_nextMailNumber = getNextMailNumber();
		}
	}
	public void clearTrashCanEntries(boolean removeData){
		for (int index = m_trashCan.size() - 1; index >= 0; index--){
			MailRef mr = m_trashCan.get(index);
			mr.header.removed = removeData;
			mr.header.release();
			m_trashCan.remove(index);
		}
		if (m_list.size() == 0 && m_trashCan.size() == 0){
			m_nextMailNumber = firstMailNumber;
		}else{
			m_nextMailNumber = getNextMailNumber();
		}
	}

	/**
	 * An index at or past the end gives null.
	 */
	public MailRef getRef(int index){
		if (index >= m_list.size())return null;
		MailRef ref = m_list.get(index);
		return ref;
	}
	public MailRef getTrashRef(int index){
		if (index >= m_trashCan.size())return null;
		MailRef ref = m_trashCan.get(index);
		return ref;
	}

	public MailHeader getHeader(int index){
		if (index >= m_list.size())return null;
		MailRef mr = m_list.get(index);
		if (mr != null){
			return getHeader(mr);
		}
		return null;
	}
	public MailHeader getTrashHeader(int index){
		if (index >= m_trashCan.size())return null;
		MailRef mr = m_trashCan.get(index);
		if (mr != null){
			return getHeader(mr);
		}
		return null;
	}

	/**
	 * On first use the header is fetched from the MailStore named by mr.storeName and cached in
	 * the reference. If the store has no such header, null is returned and mr.header stays null,
	 * so a later call tries again.
	 */
	public MailHeader getHeader(MailRef mr){
		if (mr.header == null){
			mr.header = MailStore.getInstance(m_context, mr.storeName).getHeader(mr.mailId);
			if (mr.header == null)return null;
			if (m_folderName != null){
				mr.header.m_folderName = m_folderName;
			}
		}
		return mr.header;
	}

	public int getSize(){
		return m_list.size();
	}
	public int getTrashSize(){
		return m_trashCan.size();
	}

	public MailData openData(int index){
		if (index >= m_list.size())return null;
		MailRef mr = m_list.get(index);
		if (mr != null){
			return openData(mr);
		}
		return null;
	}
	public MailData openTrashData(int index){
		if (index >= m_trashCan.size())return null;
		MailRef mr = m_trashCan.get(index);
		if (mr != null){
			return openData(mr);
		}
		return null;
	}

	/**
	 * Opens the data through the header's own store.
	 */
	public MailData openData(MailRef mr){
		MailHeader h = getHeader(mr);
		return h.mailStore.openData(h);
	}

	/**
	 * Builds the contact list from saved contact info and fills every live header from it; always
	 * returns true.
	 */
	public boolean fillOutPersonalField(){
		ContactInfo info = new ContactInfo(m_context);
		info.loadData();
		List<AddressPickup> contacts = AddressPickup.makeList(info, null, null, null);
		boolean result = fillOutPersonalField(contacts);
		return result;
	}
	public boolean fillOutPersonalField(List<AddressPickup> contacts){
		for (int index = m_list.size() - 1; index >= 0; index--){
			MailRef mr = m_list.get(index);
			mr.header.fillOutPersonalField(contacts);
		}
		return true;
	}

	/**
	 * Runs in three passes. First, entries whose header is removed are released and dropped, and
	 * the next number is taken from the rest. Second, trash entries whose trashData was cleared go
	 * back by number. Third, live entries with trashData set move into the trash. Example: numbers
	 * 2 (removed), 4 and 6 leave the next number at 7.
	 */
	public void refresh(){
		int nextNumber = firstMailNumber;
		for (int i = m_list.size() - 1; i >= 0 ; i--){
			MailRef mr = m_list.get(i);
			if (mr.header.removed){
				mr.header.release();
				m_list.remove(i);
				continue;
			}
			if (mr.mailNumber >= nextNumber)nextNumber = mr.mailNumber + 1;
		}
		for (int i = m_trashCan.size() - 1; i >= 0 ; i--){
			MailRef mr = m_trashCan.get(i);
			if (mr.header.removed){
				mr.header.release();
				m_trashCan.remove(i);
				continue;
			}
			if (mr.mailNumber >= nextNumber)nextNumber = mr.mailNumber + 1;
		}

		if (m_reverseOrder){

		}else{
			int insertPosition = m_list.size();
		}
		for (int index = m_trashCan.size() - 1; index >= 0 ; index--){
			MailRef mr = m_trashCan.get(index);
			if (mr.header.trashData)continue;
			insertEntryByNumber(mr);
			m_trashCan.remove(index);
		}
		// With reverse order, trash entries go to the front; otherwise they go after the existing
		// trash. The downward walk into one fixed slot keeps their list order.
		int insertPosition = m_reverseOrder ? 0 : m_trashCan.size();
		for (int index = m_list.size() - 1; index >= 0; index--){
			MailRef mr = m_list.get(index);
			if (!mr.header.trashData)continue;
			m_trashCan.add(insertPosition, mr);
			m_list.remove(index);
		}

		m_nextMailNumber = nextNumber;
	}
	/**
	 * In reverse order the ref is placed before the first entry with a number not above its own,
	 * which keeps numbers descending; otherwise before the first entry not below its own. It is
	 * appended when no entry qualifies. Example: reverse list 9, 5, 2 and ref 6 give 9, 6, 5, 2.
	 */
	void insertEntryByNumber(MailRef ref){
		for (int index = 0; index < m_list.size(); index++){
			MailRef mr2 = m_list.get(index);
			if (m_reverseOrder){
				if (mr2.mailNumber > ref.mailNumber)continue;
			}else{
				if (mr2.mailNumber < ref.mailNumber)continue;
			}
			m_list.add(index, ref);
			return;
		}
		m_list.add(ref);
	}
}
