/*
 * Processor input declaring an exported pool named Messages whose single entry is named 1st.
 */
package demo;

import lorvozo.annotations.StringDef;
import lorvozo.annotations.StringPool;

@StringPool(value = { @StringDef(name = "1st", value = "x") }, name = "Messages", export = true)
public class Bad {
}
