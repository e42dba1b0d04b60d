/*
 * Defines what each table's column enum must report, namely its column name, SQL type text and
 * whether null is allowed, plus shared column-name string constants for common keys.
 */
package jp.co.cyreza.smartattack.android.db;

public interface IColumn {
    public static final String TASK_ID = "taskId";
    public static final String TEMPLATE_ID = "templateId";
    public static final String TEMPLATE_VERSION = "templateVersion";
    public static final String TIMESTAMP_MILLIS = "timestamp";
    public static final String ITEM_ID = "itemId";
    public static final String PLACE_ID = "placeId";
    public static final String CHOICE_ID = "choiceId";

    public String getName();

    public String getType();

    public boolean nillable();
}
