package com.welbenex.etp.transaction.template;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTML template assembled from a base document and nested content segments.  Each template is located through
 * an environment parameter of the form template.&lt;tag&gt;=&lt;filename&gt;.  A document includes another segment
 * with a Server Side Include of the form:
 *
 * <BLOCKQUOTE>
 * <CODE>
 * &lt;!--#include template="XXXXXXXX"--&gt;
 * </CODE>
 * </BLOCKQUOTE>
 *
 * <P>An include of type "template" is looked up only through a template parameter, an include of type "resource"
 * only as an input name, and an include of type "file" or "virtual" through a template parameter first and then as
 * an input name.  At most {@link #MAXIMUM_TEMPLATE_LEVELS} levels of inclusion are allowed.</P>
 *
 * <P>Example parameters:</P>
 *
 * <BLOCKQUOTE><PRE>
 * template.main=templates/main.html
 * template.NAVBAR=templates/navbar.html
 * template.ADDS=templates/adds.html
 * </PRE></BLOCKQUOTE>
 */
public class Template {
    /**
     * Base template is level 0, so inclusion may nest through level 31; a template that includes
     * itself ends here with error 117.
     */
    public static final int MAXIMUM_TEMPLATE_LEVELS = 32;

    private static final int TYPE_UNKNOWN  = 0;
    private static final int TYPE_RESOURCE = 1;
    private static final int TYPE_TEMPLATE = 2;
    private static final int TYPE_ANY      = TYPE_RESOURCE | TYPE_TEMPLATE;

    private TransactionEnvironment env;
    private String name;
    private String hostCodePage;
    private byte[] byteArray;

    /**
     * Obtains an ETP template.
     * @param env the calling environment
     * @param name the name of the template to obtain.
     * @param hostCodePage the host code page
     * @return the template.
     */
    public static Template obtainTemplate(TransactionEnvironment env, String name, String hostCodePage)
        throws FileNotFoundException
    {
        return new Template(env, name, hostCodePage);
    }

    /**
     * Creates a template.
     * @param env the transaction environment
     * @param name the name of the template to parse.
     * @param hostCodePage the host code page
     */
    private Template(TransactionEnvironment env, String name, String hostCodePage) throws FileNotFoundException {
        this.env = env;
        this.name = name;
        this.hostCodePage = hostCodePage;
    }

    /**
     * Converts this template to a byte array after inserting all included content segments.
     * The result is built on first use and cached.
     * @return a byte array representing the new template
     */
    public byte[] toByteArray() {
        // Built once on first call; later calls return the same array without re-reading input.
        if (byteArray == null) {
            process();
        }
        return byteArray;
    }

    /**
     * @return the name of the template.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the host code page.
     */
    public String getHostCodePage() {
        return hostCodePage;
    }

    /**
     * Processes this template by inserting all content segments.
     */
    private void process() {
        // The template name is resolved only through its template.<name> parameter; without one,
        // error 13/3 is raised naming the template.
        String filename = env.getParameter("template."+name);

        if (filename == null) {
            throw new TransactionException(name, 13, 3);
        } else {
            try {
                ByteArrayOutputStream templateBuffer = new ByteArrayOutputStream();
                // Includes are expanded recursively into one shared buffer, so the output is the
                // base document with every directive replaced in place.
                process(0, env.getInputBytes(filename), templateBuffer);
                byteArray = templateBuffer.toByteArray();
                templateBuffer.close();
            } catch (IOException e) {
                throw new TransactionException(e, 13, 3);
            }
        }
    }

    /**
     * Processes a nested template.
     * @param level the level of this template.  Zero is the base template.
     * @param htmlBytes all the bytes that make up the html document  to be processed.
     * @param templateBuffer the buffer to hold the processed template.
     * @throws IOException on error.
     */
    private void process(int level, byte[] htmlBytes, OutputStream templateBuffer) throws IOException {
        // Checked before the empty-input test, so even an empty segment too deep fails.
        if (level >= MAXIMUM_TEMPLATE_LEVELS) {
            throw new TransactionException(
                    "Maximum number of template inclusion levels (" + MAXIMUM_TEMPLATE_LEVELS + ") exceeded",
                    117);
        } else if (htmlBytes == null || htmlBytes.length == 0) {
            return;
        } else {
            int inputLength = htmlBytes.length;
            // Keeps cursor at least 13 bytes before the end, so the 12-byte "<!--#include" test at
            // cursor+0..11 stays in bounds; a directive starting later is copied through
            // unexpanded.
            int complexLimit = inputLength - 13;
            int offset = 0;

            for (int cursor = 0; cursor < complexLimit; cursor++) {
                if (htmlBytes[cursor + 0] == '<' && htmlBytes[cursor + 1] == '!' && htmlBytes[cursor + 2] == '-' &&
                    htmlBytes[cursor + 3] == '-' && htmlBytes[cursor + 4] == '#' &&
                    (htmlBytes[cursor + 5] == 'i' || htmlBytes[cursor + 5] == 'I') &&
                    (htmlBytes[cursor + 6] == 'n' || htmlBytes[cursor + 6] == 'N') &&
                    (htmlBytes[cursor + 7] == 'c' || htmlBytes[cursor + 7] == 'C') &&
                    (htmlBytes[cursor + 8] == 'l' || htmlBytes[cursor + 8] == 'L') &&
                    (htmlBytes[cursor + 9] == 'u' || htmlBytes[cursor + 9] == 'U') &&
                    (htmlBytes[cursor + 10] == 'd' || htmlBytes[cursor + 10] == 'D') &&
                    (htmlBytes[cursor + 11] == 'e' || htmlBytes[cursor + 11] == 'E'))
                {
                    // Only the first '=' counts, so an '=' inside the value does not move the
                    // value start.
                    int equalsIndex = -1;
                    int greaterThanIndex = -1;
                    // The first f, r, t or v after "include" sets the type: file and virtual mean
                    // TYPE_ANY, resource only input names, template only template parameters.
                    // Later such letters, even inside the value, are ignored.
                    int ssiType = TYPE_UNKNOWN;
                    int index = cursor + 12;

                    // scan to the closing '>', leaving index on it
                    loop: while (index < inputLength) {
                        switch (htmlBytes[index]) {
                            case '=':
                                if (equalsIndex < 0) {
                                    equalsIndex = index;
                                }
                                index++;
                                break;
                            case 'f':
                            case 'F':
                                if (ssiType == TYPE_UNKNOWN) {
                                    ssiType = TYPE_ANY;
                                }
                                index++;
                                break;
                            case 'r':
                            case 'R':
                                if (ssiType == TYPE_UNKNOWN) {
                                    ssiType = TYPE_RESOURCE;
                                }
                                index++;
                                break;
                            case 't':
                            case 'T':
                                if (ssiType == TYPE_UNKNOWN) {
                                    ssiType = TYPE_TEMPLATE;
                                }
                                index++;
                                break;
                            case 'v':
                            case 'V':
                                if (ssiType == TYPE_UNKNOWN) {
                                    ssiType = TYPE_ANY;
                                }
                                index++;
                                break;
                            case '>':
                                greaterThanIndex = index + 1;
                                break loop;
                            default: index++;
                        }
                    }

                    // Checks run in this order, so a directive lacking both '>' and '=' reports
                    // the missing '>' first; the offset of the directive is passed with error 117.
                    if (greaterThanIndex < 0) {
                        throw new TransactionException(
                                "SSI include directive missing terminating greater than character (>)",
                                117, cursor);
                    } else if (equalsIndex < 0) {
                        throw new TransactionException(
                                "SSI include directive missing equals character (=)",
                                117, cursor);
                    } else if (ssiType == TYPE_UNKNOWN) {
                        throw new TransactionException(
                                "SSI include directive missing file, virtual, template or resource",
                                117, cursor);
                    } else {
                        // Copies the text before the directive; the directive itself is never
                        // copied.
                        templateBuffer.write(htmlBytes, offset, cursor - offset);

                        offset = cursor;
                        // The loop's cursor++ resumes the scan at the byte just after '>'.
                        cursor = greaterThanIndex - 1;
                        // the value lies between '=' and the closing "-->"
                        String filename = new String(htmlBytes, equalsIndex + 1, index - equalsIndex - 3).trim();
                        // Quotes are stripped only when something lies between them, so "" or ''
                        // stays as typed.
                        if (filename.length() > 2 && filename.startsWith("\"") && filename.endsWith("\"")) {
                            filename = filename.substring(1, filename.length() - 1);
                        } else if (filename.length() > 2 && filename.startsWith("'") && filename.endsWith("'")) {
                            filename = filename.substring(1, filename.length() - 1);
                        }

                        byte[] segmentBytes = null;
                        String segmentFilename = null;

                        // Template and any types try template.<value> first; resource skips it.
                        if (ssiType != TYPE_RESOURCE) {
                            segmentFilename = env.getParameter("template."+filename);
                            if (segmentFilename != null) {
                                segmentBytes = env.getInputBytes(segmentFilename);
                            }
                        }

                        // Any and resource types fall back to the value as an input name only when
                        // the parameter lookup found nothing.
                        if (ssiType != TYPE_TEMPLATE && segmentBytes == null) {
                            segmentBytes = env.getInputBytes(filename);
                        }

                        // An include that resolves to nothing fails with error 13/3 naming the
                        // value; an empty segment is accepted and adds nothing.
                        if (segmentBytes == null) {
                            throw new TransactionException(filename, 13, 3);
                        } else {
                            process(level + 1, segmentBytes, templateBuffer);
                        }
                    }

                    // Next copy starts after '>', leaving the directive out of the output.
                    offset = greaterThanIndex;
                }
            }

            // Copies the tail after the last directive, or the whole document when none was found.
            templateBuffer.write(htmlBytes, offset, inputLength - offset);
        }
    }
}
