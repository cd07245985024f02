package lorvozo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * The annotation StringPool puts on a card class the string constants that the string constants processor
 * turns into a class of UTF-8 byte arrays: named name, or <annotated class>$$Strings when name is empty;
 * public with instance fields when export is set.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface StringPool
{
   StringDef[] value() default {};

   String name() default "";

   boolean export() default false;
}
