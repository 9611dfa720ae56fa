/*
 * Subclass of the PDFBox renderer that only passes the document to its superclass.
 */
package com.epson.ilabel.draw.datasource;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

public class FixPDFRenderer extends PDFRenderer
{
    public FixPDFRenderer(PDDocument document)
    {
        super(document);
    }
}
