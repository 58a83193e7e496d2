/*
 * Holds one saved search: its display name, the stored parameter string that the main handler's
 * loadSearch turns into a map, and the count, digest and id list recorded for it, plus the new
 * ids, sold ids and hasNew flag that SaveSearchAdapter fills in after a digest check. Plain
 * getters and setters; Serializable with a fixed serialVersionUID.
 */
package com.caltaVio.ui.component;

import java.io.Serializable;
import java.util.Set;

public class SaveSearchComponent implements Serializable{
	
	/**
	 * Fixed so serialized instances stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = 6195476013276363777L;

	private String key;
	
	private String value;
	
	private int counter;
	
	/**
	 * Null until a digest check finds ids missing from the stored list; getView tests for null
	 * before counting, as it does for soldIds.
	 */
	private Set<String> newIds;
	
	private Set<String> soldIds;
	
	private String digest;
	
	/**
	 * Stored id list as an array string, parsed by formatSetIDS for comparison.
	 */
	private String ids;
	
	private String insertedDate;
	
	/**
	 * Set only by the digest check and never cleared.
	 */
	private boolean hasNew;
	
	public SaveSearchComponent(String key, String value, int counter,
			String digest, String ids, String insertedDate) {
		super();
		this.key = key;
		this.value = value;
		this.counter = counter;
		this.digest = digest;
		this.ids = ids;
		this.insertedDate = insertedDate;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}
	public boolean hasNew(){
		return hasNew;
	}
	public void setHasNew(boolean hasNew){
		this.hasNew = hasNew;
	}

    public Set<String> getNewIds() {
        return newIds;
    }

    public void setNewIds(Set<String> newIds) {
        this.newIds = newIds;
    }

    public Set<String> getSoldIds() {
        return soldIds;
    }

    public void setSoldIds(Set<String> soldIds) {
        this.soldIds = soldIds;
    }

    public String getInsertedDate() {
		return insertedDate;
	}
	public void setInsertedDate(String insertedDate) {
		this.insertedDate = insertedDate;
	}
	
	
	

}
