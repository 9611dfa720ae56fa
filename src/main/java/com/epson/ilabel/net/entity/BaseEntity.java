package com.epson.ilabel.net.entity;

/**
 * Common base of the WLW* request and response entities of the template web API. The entities
 * hold their values in public fields of their own.
 */
public class BaseEntity {
}
