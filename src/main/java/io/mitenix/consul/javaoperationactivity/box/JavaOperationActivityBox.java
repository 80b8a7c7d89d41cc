/*
 * A box built from command-line arguments whose start and stop hooks all do nothing.
 */
package io.mitenix.consul.javaoperationactivity.box;

public class JavaOperationActivityBox extends AbstractBox {

	public JavaOperationActivityBox(String[] args) {
		super(args);
	}

	@Override
	public void beforeStart() {
	}

	@Override
	public void afterStart() {
	}

	@Override
	public void beforeStop() {
	}

	@Override
	public void afterStop() {
	}
}
