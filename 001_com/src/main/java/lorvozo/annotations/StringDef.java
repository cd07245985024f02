package lorvozo.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * The annotation StringDef is one constant of a StringPool: its name, and either its value or a reference
 * to a library class's constant (package.Class.FIELD).
 */
@Target({})
@Retention(RetentionPolicy.SOURCE)
public @interface StringDef
{
   String name();

   String value() default "";

   String reference() default "";
}
