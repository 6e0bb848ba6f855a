/*
 * Abstract ContentProvider base that holds a transaction flag with a separate value for each
 * thread.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.ContentProvider;

/**
 * generic SQLiteContentProvider.
 *
 */

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
