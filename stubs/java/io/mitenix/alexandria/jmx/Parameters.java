package io.mitenix.alexandria.jmx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.management.DescriptorKey;

/**
 * Stand-in for the maker's library annotation: names an MBean operation's parameters, kept in the
 * operation's descriptor under this simple name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameters {
	@DescriptorKey("Parameters")
	String[] value();
}
