/*
 * Abstract ContentProvider base holding one ThreadLocal Boolean, a separate value per thread.
 */
package com.galdevio.radio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
