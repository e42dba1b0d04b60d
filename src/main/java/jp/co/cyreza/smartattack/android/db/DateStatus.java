/*
 * Keeps, per date, a summary row in the "dateStatus" table with three flags telling whether that
 * date has tasks in a new, done or ended state. Flags are stored as the text "true" or "false" and
 * read back with Boolean.parseBoolean. Since set only ever raises flags, update(db, date) rebuilds
 * a date from all its tasks starting from a blank status. update(db, task) instead folds one task
 * into whatever row already exists. Both finish with the instance update, which inserts or updates
 * the row by date.
 */
package jp.co.cyreza.smartattack.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class DateStatus implements Row {
    
    public static final String TABLE_NAME = "dateStatus";
    public static final String ROW_ID = TABLE_NAME + "._id";
    
    public enum Column implements IColumn {
        
        KEY_DATE("date", "text"),
        KEY_HAS_NEW("hasNew", "text"), // 未提出もしくは未完了の実施
        KEY_HAS_DONE("hasDone", "text"),
        KEY_HAS_END("hasEnd", "text"), // 実施済の実施がある
        ;
        
        private final String mName;
        private final String mFullName;
        private final String mType;
        
        private Column(String name, String type) {
            mName = name;
            // Table-qualified name returned by getFullName, e.g. "dateStatus.date" for KEY_DATE.
            mFullName = TABLE_NAME + '.' + name;
            mType = type;
        }

        public String getFullName() {
            return mFullName;
        }
        
        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public boolean nillable() {
            return false;
        }
    }
    
    private final String mDate;
    private boolean mHasNew;
    private boolean mHasDone;
    private boolean mHasEnd;
    
    public DateStatus(String date, boolean hasNew, boolean hasDone, boolean hasEnd) {
        mDate = date;
        mHasNew = hasNew;
        mHasDone = hasDone;
        mHasEnd = hasEnd;
    }
    
    public DateStatus(String date) {
        mDate = date;
        mHasNew = false;
        mHasDone = false;
        mHasEnd = false;
    }
    
    @Override
    public ContentValues getContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put(Column.KEY_DATE.getName(), mDate);
        initialValues.put(Column.KEY_HAS_NEW.getName(), String.valueOf(mHasNew));
        initialValues.put(Column.KEY_HAS_DONE.getName(), String.valueOf(mHasDone));
        initialValues.put(Column.KEY_HAS_END.getName(), String.valueOf(mHasEnd));
        
        return initialValues;
    }

    /**
     * Any stored value other than "true" (ignoring case), including null, reads back as false.
     */
    public static DateStatus retrieve(Cursor cursor) {
        return new DateStatus(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_DATE.getName())),
                              Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_HAS_NEW.getName()))),
                              Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_HAS_DONE.getName()))),
                              Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(Column.KEY_HAS_END.getName())))
                );
    }
    
    /**
     * Returns the first row matching the date, or null when there is none or the fetch gives no
     * cursor; the cursor is closed either way.
     */
    public static DateStatus fetch(SQLiteDatabase db, CharSequence date) {
        Cursor cursor = Table.DATE_STATUS.fetch(db, Column.KEY_DATE, String.valueOf(date));
        
        DateStatus dateStatus = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                dateStatus = DateStatus.retrieve(cursor);
            }
            cursor.close();
        }
        
        return dateStatus;
    }
    
    public boolean delete(final SQLiteDatabase db) {
        return Table.DATE_STATUS.delete(db, Column.KEY_DATE, this.getDate());
    }
    
    /**
     * Looks the date up first, so a date already stored is updated in place rather than inserted
     * again; this costs one extra query.
     */
    public void update(final SQLiteDatabase db) {
        if (DateStatus.fetch(db, getDate()) == null) { // 未登録ならinsert
            Table.DATE_STATUS.insert(db, this);
        } else {
            Table.DATE_STATUS.update(db, this, Column.KEY_DATE, this.getDate());
        }
    }
    
    /**
     * Recomputes from scratch, e.g. tasks with statuses NEW and END give hasNew and hasEnd true
     * and hasDone false. A date with no tasks is written with all three flags false, but when
     * Task.fetchByDate gives no cursor nothing is written.
     */
    public static void update(final SQLiteDatabase db, String date) {
        Cursor cursor = Task.fetchByDate(db, date);
        if (cursor == null) {
            return;
        }
        
        DateStatus statusInfo = new DateStatus(date);
        while (cursor.moveToNext()) {
            statusInfo.set(Task.getStatus(cursor));
        }
        cursor.close();
        
        statusInfo.update(db);
    }
    
    /**
     * Merges only this task's status into the stored flags, so a flag raised by an earlier state
     * stays set. For example, a date whose task went from NEW to END keeps hasNew true until
     * update(db, date) rebuilds it.
     */
    public static void update(final SQLiteDatabase db, Task task) {
        String date = task.getDateSlash();
        DateStatus statusInfo = DateStatus.fetch(db, date);
        if (statusInfo == null) {
            statusInfo = new DateStatus(date);
        }
        statusInfo.set(task.getStatus());
        statusInfo.update(db);
    }

    /**
     * Raises at most one flag per call; a status outside the three groups, including null, changes
     * nothing.
     */
    private void set(Task.Status status) {
        if ((status == Task.Status.NEW) || 
                (status == Task.Status.READY_NEW) ||
                (status == Task.Status.BACK) ||
                (status == Task.Status.READY_BACK) ||
                (status == Task.Status.NEW_TASK) ||
                (status == Task.Status.READY_NEW_TASK) ||
                (status == Task.Status.NEW_TASK_REGISTERED) ||
                (status == Task.Status.READY_NEW_TASK_REGISTERED) ||
                (status == Task.Status.MIDDLE)) {
            mHasNew = true;
        } else if ((status == Task.Status.DONE) || 
                   (status == Task.Status.READY_DONE) || 
                   (status == Task.Status.NOT_READY_DONE) ) {
            mHasDone = true;
        } else if (status == Task.Status.END) {
            mHasEnd = true;
        }
    }
    
    public String getDate() {
        return mDate;
    }
    
    /**
     * True only when some task has ended and none is new or done, e.g. new=false, done=false,
     * end=true.
     */
    public boolean isAllGreen() {
        return mHasEnd && !(mHasNew || mHasDone);
    }
    
    public boolean hasNew() {
        return mHasNew;
    }
    
    public boolean hasDone() {
        return mHasDone;
    }
    
    public boolean hasEnd() {
        return mHasEnd;
    }
    
}
