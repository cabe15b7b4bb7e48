import java.io.PrintStream;

import cn.com.xy.sms.sdk.Iservice.ParseEmail05008008;

/** Prints rule 05008008 as UTF-8 JSON text, whatever the machine's locale. */
public class PrintRule {
    public static void main(String[] args) throws Exception {
        // Autoflush is on, so println writes the text out before main returns.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        out.println(ParseEmail05008008.getRecerJson());
    }
}
