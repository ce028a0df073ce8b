/*
 * Abstract Service base with no behaviour of its own, extended by AppLockService.
 */
package com.dallavan.superapplocker.service;

import android.app.Service;

public abstract class BaseService extends Service {

    public BaseService() {
    }
}
