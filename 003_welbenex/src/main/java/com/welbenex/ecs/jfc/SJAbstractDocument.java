package com.welbenex.ecs.jfc;

import javax.swing.text.PlainDocument;

/**
 * Base of the runtime's field documents: a plain one-line text model over the given content.
 */
class SJAbstractDocument
  extends PlainDocument
{
  SJAbstractDocument(Content content)
  {
    // The caller chooses the content storage.
    super(content);
  }
}
