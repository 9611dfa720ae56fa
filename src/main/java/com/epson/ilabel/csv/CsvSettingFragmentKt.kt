package com.epson.ilabel.csv
