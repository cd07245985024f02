/*
 * Base for a tree of packaging steps: each item keeps its own errors and warnings, owns child
 * items, and answers questions about its whole subtree by recursing into the children. Callers run
 * initialize, then process, which calls processInternal only while proceed is true, and afterwards
 * collect messages with gatherDiagnostics or check isOk.
 */
package com.sun.javacard.util.base;

import com.sun.javacard.util.Diagnostics;
import com.sun.javacard.util.ErrorKey;

import java.util.Vector;

/**
 * Master class that drives entire process. This is all hierarchical. Each tool
 * is copmosed of <code>PackageItems</code>s and each <code>PackageItem</code>
 * itself is collection of <code>PackageItem</code>s.
 *
 */
public abstract class PackageItem {

	private Vector<String> errors = new Vector<>();
	private Vector<String> warnings = new Vector<>();
	/**
	 * Starts true; process skips processInternal whenever a subclass sets it false.
	 */
	protected boolean proceed = true;
	private PackageItem parent;
	protected Vector<PackageItem> items = new Vector<>();

	public PackageItem() {
		this(null);
	}

	public PackageItem(PackageItem parent) {
		this.parent = parent;
	}

	public abstract String getItemDisplayName();

	public abstract void initialize();

	public final void process() {
		if (canProceed()) {
			processInternal();
		}
	}

	public final boolean canProceed() {
		return proceed;
	}

	protected abstract void processInternal();

	/**
	 * Returns a new Vector holding the messages, so callers can't change the item's own list.
	 */
	public final Vector<String> getErrors() {
		if (errors != null) {
			Vector<String> ret = new Vector<String>();
			ret.addAll(errors);
			return ret;
		}
		return null;
	}

	public final Vector<String> getWarnings() {
		if (warnings != null) {
			Vector<String> ret = new Vector<String>();
			ret.addAll(warnings);
			return ret;
		}
		return null;
	}

	public final Vector<PackageItem> getItems() {
		if (items != null) {
			Vector<PackageItem> ret = new Vector<PackageItem>();
			ret.addAll(items);
			return ret;
		}
		return null;
	}

	public final void addError(ErrorKey key, Object... params) {
		errors.addElement(key.getMessage(params));
	}

	public final void addWarning(ErrorKey key, Object... params) {
		warnings.addElement(key.getMessage(params));
	}

	/**
	 * Sets the child's parent to this item before storing it, replacing any parent given in the
	 * child's constructor.
	 */
	public final void addItem(PackageItem item) {
		item.setParent(this);
		items.addElement(item);
	}

	/**
	 * Visits this item before its children, so messages come out in depth-first order, each group
	 * labeled with the item's trimmed display name.
	 */
	public final void gatherDiagnostics(Diagnostics diagnostics) {

		if (warnings.size() > 0) {
			diagnostics.addWarnings(getItemDisplayName().trim(), warnings);
		}

		if (errors.size() > 0) {
			diagnostics.addErrors(getItemDisplayName().trim(), errors);
		}

		for (PackageItem item : items) {
			item.gatherDiagnostics(diagnostics);
		}

	}

	public final boolean isOk() {
		return isOk(true);
	}

	// return true if there are no errors child or parent.
	public final boolean isOk(boolean recursive) {
		// With recursive false only this item's own errors count; with true, the first child
		// subtree holding an error makes it return false at once.
		boolean ok = true;

		ok = errors.size() > 0 ? false : true;

		if (recursive && ok) {
			for (PackageItem item : items) {
				ok = item.isOk(recursive);
				if (ok == false) {
					return false;
				}
			}
		}
		return ok;
	}

	public final int countErrors() {
		int ec = errors.size();
		for (PackageItem item : items) {
			ec += item.countErrors();
		}
		return ec;
	}

	public final int countWarnings() {
		int ec = warnings.size();
		for (PackageItem item : items) {
			ec += item.countWarnings();
		}
		return ec;
	}

	public PackageItem getParent() {
		return parent;
	}

	public void setParent(PackageItem parent) {
		this.parent = parent;
	}
}
