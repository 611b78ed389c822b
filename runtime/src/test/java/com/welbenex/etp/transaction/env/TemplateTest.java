/*
 * Builds a small tree of template files in a temporary directory, maps template names to them
 * through environment settings, and checks that Template.obtainTemplate expands nested include
 * directives, and that a self-including or a dangling include is reported through the code that
 * resp returns.
 */
package com.welbenex.etp.transaction.env;

import static com.welbenex.etp.transaction.env.Engine.env;
import static com.welbenex.etp.transaction.env.Engine.resp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.etp.transaction.template.Template;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SSI templates: nested includes of each kind, and the errors of a missing or endless include. */
class TemplateTest
{
	@TempDir
	Path dir;

	@Test
	void nestedIncludes() throws Exception
	{
		Files.writeString(dir.resolve("main.html"), "<html><!--#include template=\"body\"--></html>");
		// The body mixes all three directive forms: file= names a file under input.path, while
		// virtual= with an upper-case keyword and single quotes resolves through template.foot
		// just as template= does, which gives footer.
		Files.writeString(dir.resolve("body.html"), "<body><!--#include file=\"menu.html\"-->|<!--#INCLUDE virtual='foot'--></body>");
		Files.writeString(dir.resolve("menu.html"), "menu");
		Files.writeString(dir.resolve("footer.html"), "footer");
		Files.writeString(dir.resolve("loop.html"), "again <!--#include template=\"loop\"--> and again");
		DefaultTransactionEnvironment env = env("input.path", dir.toString(), "template.main", "main.html", "template.body", "body.html",
				"template.foot", "footer.html", "template.loop", "loop.html", "template.broken", "broken.html");
		assertEquals("<html><body>menu|footer</body></html>", new String(Template.obtainTemplate(env, "main", null).toByteArray()));
		assertEquals(117, resp(() -> Template.obtainTemplate(env, "loop", null).toByteArray()));
		Files.writeString(dir.resolve("broken.html"), "<p><!--#include template=\"none\"--></p>");
		assertEquals(13, resp(() -> Template.obtainTemplate(env, "broken", null).toByteArray()));
	}
}
