package com.lanladex.loader2.service;

/**
 * An updater of the loader itself.
 */
public interface IUpdater {
}
