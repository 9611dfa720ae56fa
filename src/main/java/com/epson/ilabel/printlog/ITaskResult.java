/*
 * Declares a single callback that receives a query string and returns a boolean.
 */
package com.epson.ilabel.printlog;

public interface ITaskResult {
	public boolean onFinish(String queryString);
}
