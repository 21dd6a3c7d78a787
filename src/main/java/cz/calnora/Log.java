/*
 * Keeps the last 200 debug lines in memory as a ring buffer while also passing each to the
 * platform log, and returns them oldest first as one text. println adds leading spaces that
 * callers raise and lower to show nesting.
 */
package cz.calnora;

public final class Log
{
    static String lines[] = new String[200];
    static int n = 0;
    
    static synchronized void d(String tag, String txt)
    {
        String tmp = Utils.getMiliTimeAsString(System.currentTimeMillis());
        tmp += ": " + tag + "." + txt;
        
        // n is the next slot to write; it wraps to 0 at the end, so the oldest line is
        // overwritten.
        lines[n++] = tmp;
        
        if (n == lines.length)
            n = 0;

        android.util.Log.d(tag, txt);
    }
    
    /**
     * Odsazeni radku z println. Kladna zmena odsadi az nasledujici radky, zaporna uz tento radek.
     */
    static int indent = 0;
    
    static void println(String txt)
    {
        println(0, txt);
    }
    
    static synchronized void println(int indentChange, String txt)
    {
        if (indentChange < 0)
            indent += indentChange;
        
        String tmp = "";
        for (int i = 0; i < indent; i++)
            tmp += " ";
        
        d("Oskarek", tmp + txt);
        
        if (indentChange > 0)
            indent += indentChange;
    }
    
    static synchronized String getLog()
    {
        String out = "";
        
        // Starting at n, the oldest slot once the buffer has wrapped, and wrapping the index
        // yields lines oldest first; unused null slots are skipped.
        int index = n;
        
        for (int i = 0; i < lines.length; i++)
        {
            if (index >= lines.length)
                index -= lines.length;
            
            if (lines[index] != null)
                out += lines[index] + "\n";
           
            index++;
        }
        
        return out;
    }
}
