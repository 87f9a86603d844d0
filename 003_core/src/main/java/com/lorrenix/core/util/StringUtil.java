/*
 * Static string helpers: blank testing, building a comma-separated run of question-mark
 * placeholders, writing tab indentation into a new or caller-supplied buffer, and zero-padding a
 * time unit to two digits.
 */
package com.lorrenix.core.util;

public class StringUtil {

    public static boolean isBlank(String s){
        return (s==null || s.trim().length()==0);
    }

    /**
     * Returns null when the count is zero or negative; otherwise one "?" plus ",?" for each
     * further argument, so 3 gives "?,?,?".
     */
    public static final String buildArg(int number) {
        if (number < 1) {
            return null;
        }
        StringBuilder temp = new StringBuilder();
        temp.append("?");
        for (int i = 1; i < number; i++) {
            temp.append(",?");
        }
        return temp.toString();
    }

    public static final String generateTabs(int indentLevels)
    {
        // The tab count doubles as the capacity hint, so a negative count makes this constructor
        // throw NegativeArraySizeException.
        StringBuilder buffer = new StringBuilder(indentLevels);
        generateTabs(indentLevels, buffer);
        return buffer.toString();
    }

    public static final void generateTabs(int indentLevels, StringBuffer buffer)
    {
        for (int i = 0; i < indentLevels; i++)
        {
            buffer.append("\t");
        }
    }
    public static final void generateTabs(int indentLevels, StringBuilder buffer)
    {
        for (int i = 0; i < indentLevels; i++)
        {
            buffer.append("\t");
        }
    }
    
    public static String getStringTimeUnit(int time){
        StringBuilder strBuilder = new StringBuilder();
        // Only values below ten get a leading zero: 7 becomes "07", while 12 stays "12".
        if (time <10){
            strBuilder.append("0");
        } 
        strBuilder.append(time);
        return strBuilder.toString();
    }
}
