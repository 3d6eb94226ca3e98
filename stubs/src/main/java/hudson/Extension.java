/* Stand-in for Jenkins's hudson.Extension: marks a class that Jenkins registers when it loads the plugin. */
package hudson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Extension
{
}
