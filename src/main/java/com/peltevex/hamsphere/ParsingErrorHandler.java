/*
 * Handles SAX parser warnings, errors and fatal errors by printing a severity prefix and the
 * exception message to standard output, never rethrowing, so this handler itself never aborts
 * parsing.
 */
package com.peltevex.hamsphere;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ParsingErrorHandler implements ErrorHandler {
    public void warning(SAXParseException ex) throws SAXException {   
        System.out.println("SAX Warning: "+ex.getMessage());
    }
    public void error(SAXParseException ex) throws SAXException {   
        System.out.println("SAX Error: "+ex.getMessage());
    }
    public void fatalError(SAXParseException ex) throws SAXException {   
        System.out.println("SAX Fatal error: "+ex.getMessage());
    }
}
