package com.dorravio.mobile.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory holder for queue entries, not a stored table.
 */
public class QueueList 
{
	
	
	private List<Queue> allQueue;
	
	/**
	 * This is a constructor method to initialize the list of queue entries
	 */
	public QueueList()
	{
		// Starts empty, so it is never null unless setAllQueue passes null.
		allQueue = new ArrayList<Queue>();
				
	}
	
	/**
	 * @return the queue entries
	 */
	public List<Queue> getAllQueue() {
		// Returns the list itself, so changes by the caller affect this holder.
		return allQueue;
	}
	/**
	 * @param allQueue
	 *            the queue entries to set
	 */
	public void setAllQueue(List<Queue> allQueue) {
		this.allQueue = allQueue;
	}

	
	
	
}
