package com.zalratia.disney.tokyo.infrastructure.activity;

/**
 * What a presenter drives.
 */
public interface BaseView {
}
