package com.lanladex.loader2.service;

/**
 * The operating systems that the loader tells apart.
 */
public enum ESystem {
  XP,
  VISTA
}
