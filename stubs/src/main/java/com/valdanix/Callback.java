package com.valdanix;

/**
 * Stand-in for the maker's callback type, which cannot be had here: the device manage service
 * hands each delivered result, or each failure, to it.
 */
public interface Callback<T> {

    void onSuccess(T result);

    void onFailure(Throwable t);
}
