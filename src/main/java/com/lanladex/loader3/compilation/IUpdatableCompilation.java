/*
 * Declares a compilation's id, whether it is resolved, and its resources.
 */
package com.lanladex.loader3.compilation;

public interface IUpdatableCompilation {

  byte getCompilationId();

  boolean isResolved();

  ICompilationResources getCompilationResources();
}
