package com.solbedex;

/**
 * A Builder setting: holds its value and remembers whether it was ever set, so build() stores
 * only the settings the app gave.
 */
public class SolbeDexProperty<T> {
	private T       mValue;
	/**
	 * Stays true once setValue has run, even if the value it set was null.
	 */
	private boolean mChanged = false;

	public void setValue(T value) {
		mValue   = value;
		mChanged = true;
	}

	public T getValue() {
		return mValue;
	}

	public boolean isChanged() {
		return mChanged;
	}
}
