/*
 * Processor input declaring a string pool with one literal entry and one entry referencing
 * lib.LibApp.LibMessage. It reads Hello from App$$Strings after calling importLibConstants.
 */
package demo;

import lorvozo.annotations.StringDef;
import lorvozo.annotations.StringPool;

@StringPool({
    @StringDef(name = "Hello", value = "Gr\u00fc\u00dfe"),
    @StringDef(name = "LibMessage", reference = "lib.LibApp.LibMessage")
})
public class App {
    byte[] hello() {
        App$$Strings.importLibConstants();
        return App$$Strings.Hello;
    }
}
