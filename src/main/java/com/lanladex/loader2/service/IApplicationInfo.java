package com.lanladex.loader2.service;

public interface IApplicationInfo {

  String getCompilationName();

  String getProperty(String propName);

  /** The operating system, or null if it is none of ESystem. */
  ESystem getSystem();

  void saveProperty(String propName, String propValue);
}
