/*
 * Declares an empty class with no properties or methods.
 */
package com.pelveno.suite.app.word2pdfconverter.backend.ads

class AdService
