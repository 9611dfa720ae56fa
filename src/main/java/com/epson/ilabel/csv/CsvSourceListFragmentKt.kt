/*
 * Sets the JVM class name for the top-level argument-key constants.
 */
@file:JvmName("CsvSourceListFragmentKt")

package com.epson.ilabel.csv

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
