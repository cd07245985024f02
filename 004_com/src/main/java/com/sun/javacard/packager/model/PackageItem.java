package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;

import java.util.Vector;

/**
 * A node in a tree of packaging steps. Each node collects its own errors and warnings as message
 * strings; the tree-wide queries recurse into items.
 */
public abstract class PackageItem {

	/**
	 * The <code>errors</code> member stores all errors for this 
	 * PackageItem. The value of this parameter may not be null.
	 **/
	private Vector<String> errors = new Vector<String>();

	/**
	 * The <code>warnings</code> member stores all warnings for this 
	 * PackageItem. The value of this parameter may not be null.
	 **/
	private Vector<String> warnings = new Vector<String>();

	/**
	 * Indicates whether the processing of this PackageItem may 
	 * continue or not.
	 **/
	protected boolean proceed = true;

	private PackageItem parent;
	
	/**
	 * The <code>items</code> member is a collection of further 
	 * PackageItems that are associated with this PackageItem. The 
	 * value of this parameter may not be null.
	 **/
	protected Vector<PackageItem> items = new Vector<PackageItem>();

	/**
	 * Creates a PackageItem with no parent PackageItem. This 
	 * constructor delegates directly to the constructor that takes a
	 * parent as argument, using a parent of <code>null</code>.
	 * 
	 * @see #PackageItem(PackageItem)
	 **/
	public PackageItem() {
		this(null);
	}

	/**
	 * Constructs a new PackageItem with the specified parent
	 * PackageItem.
	 * 
	 * @param parent - The parent of this PackageItem. 
	 **/
	public PackageItem(PackageItem parent) {
		this.parent = parent;
	}

	/**
	 * Returns a pretty name of this PackageItem for display 
	 * purposes.
	 * 
	 * @return A pretty name of this PackageItem.
	 **/
	public abstract String getItemDisplayName();
	
	/**
	 * Performs all initialization for this PackageItem. This method
	 * is called before {@link #process}.
	 * 
	 * @see #process()
	 **/
	public abstract void initialize();

	/**
	 * This method is automatically called after {@link 
	 * #initialize()}. Any processing of this PackageItem 
	 * happens within this call. The actual processing is delegated 
	 * to the method {@link #processInternal}. If this PackageItem 
	 * is not marked as 'may proceed', then nothing happens.
	 * 
	 * @see #processInternal()
	 **/
	public final void process() {
		// When proceed is false, processInternal is never run. initialize implementations clear it
		// to stop after fatal input.
		if (canProceed())
			processInternal();
	}
	
	/**
	 * Returns a boolean value indicating whether processing of this 
	 * PackageItem may continue or not. This value might have been 
	 * explicitly set by the PackageItem before, or this method 
	 * might determine this value in the moment of calling it.
	 * 
	 * @return A boolean indicating whether processing of this 
	 * PackageItem may continue or not.
	 **/
	public final boolean canProceed() {
		return proceed;
	}

	/**
	 * Contains the main logic for verification, conversion, or 
	 * generation of content for this PackageItem.
	 **/
	protected abstract void processInternal();

	/**
	 * Retrieves all errors for this PackageItem.
	 * 
	 * @return All errors for this PackageItem.
	 **/
	public final Vector<String> getErrors() {
		return errors;
	}

	/**
	 * Retrieves all warnings for this PackageItem.
	 * 
	 * @return All warnings for this PackageItem.
	 **/
	public final Vector<String> getWarnings() {
		return warnings;
	}

	/**
	 * Retrieves all items associated with this PackageItem.
	 * 
	 * @return All items associated with this PackageItem.
	 **/
	public final Vector<? extends PackageItem> getItems() {
		return items;
	}
	
	/**
	 * Adds an error with a message generated from the message for 
	 * the Error identified by <code>key</code> and the supplied 
	 * values for the place holders in this message.
	 * 
	 * @see #addWarning(ErrorKey, Object[])
	 * 
	 * @param key - Key of the Error to use for the created error 
	 * message.
	 * @param values - A list of further values for the message.
	 **/
	public final void addError(ErrorKey key, Object... values) {
		// The message is built from the key and values at the time of the call, so later changes
		// to the values do not alter it.
		errors.addElement(key.getMessage(values));
	}

	/**
	 * Adds a warning with a message generated from the message for 
	 * the Error identified by <code>key</code> and the supplied 
	 * values for the place holders in this message.
	 * 
	 * @see #addError(ErrorKey, Object[])
	 *  
	 * @param key - Key of the Error to use for the created warning 
	 * message.
	 * @param values - A list of further values for the message.
	 **/
	public final void addWarning(ErrorKey key, Object... values) {
		warnings.addElement(key.getMessage(values));
	}
	
	/**
	 * Adds a child PackageItem to this PackageItem.
	 * 
	 * @param item - The child PackageItem to add.
	 **/
	public final void addItem(PackageItem item) {
		// The item is re-parented. If an item is added to two parents, it keeps only the later one
		// as parent but stays in both lists.
		item.setParent(this);
		items.addElement(item);
	}
	
	/**
	 * Prints all diagnostics (errors and warnings) for this 
	 * PackageItem and all of its children.
	 * 
	 * @param ignoreWarnings - A boolean value indicating whether 
	 * warnings shall be omitted.
	 **/
	public final void printDiagnostics(boolean ignoreWarnings) {					
		// The header and messages print only if there is something to show. Children are visited
		// even when this item prints nothing.
		if ((!ignoreWarnings && warnings.size() > 0) || errors.size() > 0) {					
			System.out.println(getItemDisplayName().trim() + ":");
		
			if (!ignoreWarnings) {
				for (String message : warnings) {
					System.out.println("    [" + ErrorKey.Warning1.getMessage() + "] " + message.trim());
				}
			}				
		
			for (String message : errors) {
				System.out.println("    [ " + ErrorKey.Error1.getMessage() + " ] " + message.trim());
			}
		}
				
		for (PackageItem item : items) {						
			item.printDiagnostics(ignoreWarnings);			
		}		
	}

	/**
	 * Checks this PackageItem and all of its children for errors. The 
	 * return value determines whether the processing of this 
	 * PackageItem may continue, or if an error appeared.
	 * 
	 * @return A boolean value indicating whether the processing of this 
	 * PackageItem may continue or not.
	 **/
	public final boolean isOk() {
		return isOk(true);
	}
	
	/**
	 * Checks this PackageItem and optionally all of its children for 
	 * errors. The return value determines whether the processing of 
	 * this PackageItem may continue, or if an error appeared.
	 * 
	 * @param checkItems - A boolean value indicating whether just this 
	 * PackageItem shall be checked for errors, or this PackageItem and 
	 * all of its children.
	 * 
	 * @return A boolean value indicating whether the processing of this 
	 * PackageItem may continue or not.
	 **/
	public final boolean isOk(boolean checkItems) {
		boolean ok = true;

		// Only errors matter here. Warnings never make this false, and proceed is not consulted.
		ok = (errors.size() <= 0) ? true : false;			

		if (checkItems && ok) {		
			// Stops at the first child subtree that has errors.
			for (PackageItem item : items) {			
				ok = item.isOk(checkItems);
								
				if (!ok)
					return false;			
			}
		}	
				
		return ok;
	}
	
	/**
	 * Counts all errors for this PackageItem and all of its children.
	 * 
	 * @return the number of errors for this PackageItem and all of its 
	 * children.
	 **/
	public final int countErrors() {
		// The count covers the whole subtree, not just direct children.
		int count = errors.size();
				
		for (PackageItem item : items) {							
			count += item.countErrors();			
		}
				
		return count;						
	}

	/**
	 * Counts all warnings for this PackageItem and all of its children.
	 * 
	 * @return the number of warnings for this PackageItem and all of its 
	 * children.
	 **/
	public final int countWarnings() {
		int count = warnings.size();
				
		for (PackageItem item : items) {							
			count += item.countWarnings();			
		}
				
		return count;						
	}	

	/**
	 * Retrieves the parent PackageItem.
	 * 
	 * @return The parent PackageItem.
	 **/
	public PackageItem getParent() {
		return parent;
	}

	/**
	 * Sets the parent PackageItem.
	 * 
	 * @param parent - The new parent PackageItem.
	 **/
	public void setParent(PackageItem parent) {
		this.parent = parent;
	}
}
