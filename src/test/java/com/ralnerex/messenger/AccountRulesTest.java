package com.ralnerex.messenger;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.Item2;
import app.ui.RadioGroup;
import app.ui.SignupValidator;
import app.ui.TextInputField;
import app.ui.UserAccount;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules the account jobs rest on: the sign-up form's checks, the IM account check of
 * MessengerApp.validateRequest, and how the session reads answers and meets failures.
 */
public class AccountRulesTest
{
	private static Client client;

	@BeforeClass
	public static void signupForm() throws Exception
	{
		Client.startServer(false);
		client = new Client();
		AccountSteps.ready(client, null);
		AccountSteps.command(client, 62);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		client.close();
		Client.stopServer();
	}

	private static TextInputField field(String id)
	{
		return (TextInputField) form().find(id);
	}

	private static Item2 form()
	{
		return client.desktop().getScreen(9).getContent();
	}

	/** Puts the text into the field and checks it as leaving the field does; returns its mark. */
	private static int check(String id, String text)
	{
		TextInputField f = field(id);
		f.setText(text);
		f.setIndex(0);
		SignupValidator.validate(f);
		return f.getIndex();
	}

	@Test
	public void signupFieldChecks() throws Exception
	{
		assertEquals(1, check("username", ""));
		assertEquals(1, check("username", "abcd"));
		assertEquals(1, check("username", "abcdefghijklmnopqrstu"));
		// an e-mail address as user name: the part before '@' stays, unchecked
		assertEquals(0, check("username", "bobby@example.org"));
		assertEquals("bobby", field("username").getText());

		assertEquals(1, check("password", "12345"));
		assertEquals(1, check("password", "12345678901234567"));
		assertEquals(1, check("password2", "1234567"));
		// a repeat that matches an invalid password is checked again later
		assertEquals(0, check("password2", "12345678901234567"));
		assertEquals(2, check("password", "123456"));
		assertEquals(2, check("password2", "123456"));

		assertEquals(2, check("email", "a.b@example.org"));
		String[] bad = { "a@b", "a..b@example.org", ".a@example.org", "a@example.org.", "a@.example.org", "a@b@example.org",
				"a b@example.org", "a,b@example.org", "@example.org" };

		for (int i = 0; i < bad.length; i++)
		{
			assertEquals(bad[i], 1, check("email", bad[i]));
		}

		assertEquals(1, check("age", "0"));
		assertEquals(2, check("age", "1"));
		assertEquals(2, check("age", "99"));
		assertEquals(1, check("age", "100"));
		assertEquals(1, check("age", "x"));

		RadioGroup gender = (RadioGroup) form().find("gender");
		gender.setIndex(0);
		SignupValidator.validate(gender);
		assertEquals(1, gender.getIndex());

		// the first bad field in the form is where Go puts the focus
		field("username").setIndex(2);
		assertSame(field("email"), SignupValidator.findFocusTarget(form()));
		// fields of other forms are not checked
		TextInputField login = (TextInputField) client.desktop().getScreen(10).getContent().find("username");
		login.setIndex(0);
		SignupValidator.validate(login);
		assertEquals(3, login.getIndex());
	}

	@Test
	public void serverAnswersOnTheUserName() throws Exception
	{
		TextInputField name = field("username");
		check("username", "freename1");
		AccountSteps.waitIndex(client, name, 2);
		// later answers for the same check: any code but the two known ones means taken
		String[] codes = { "BLACKLISTED", "LOGINNAME_INVALID", "TAKEN" };

		for (int i = 0; i < codes.length; i++)
		{
			SignupValidator.applyUsernameResult(name, codes[i]);
			assertEquals(codes[i], 1, name.getIndex());
		}

		// a field no longer waiting ignores answers
		SignupValidator.removePending(name);
		SignupValidator.applyUsernameResult(name, null);
		assertEquals(0, name.getIndex());
	}

	@Test
	public void imAccountCheck() throws Exception
	{
		Network.filterEnabled(null);
		Network msn = Network.findByName("MSN"), gtalk = Network.findByName("GTALK"), aim = Network.findByName("AIM");
		assertEquals(2, MessengerApp.validateRequest(account(msn, "", "pw")));
		assertEquals(2, MessengerApp.validateRequest(account(aim, "someone", "")));
		assertEquals(1, MessengerApp.validateRequest(account(msn, "someone", "pw")));
		assertEquals(1, MessengerApp.validateRequest(account(gtalk, "someone", "pw")));
		assertEquals(0, MessengerApp.validateRequest(account(msn, "someone@example.org", "pw")));
		assertEquals(0, MessengerApp.validateRequest(account(aim, "someone", "pw")));
	}

	private static UserAccount account(Network network, String user, String password)
	{
		UserAccount a = new UserAccount(network, user);
		a.setPassword(password);
		return a;
	}

	/** A server that gives each request the next of the answers (status, then body). */
	private static HttpServer scripted(final String[] answers) throws Exception
	{
		Client.stopServer();
		HttpServer http = HttpServer.create(new java.net.InetSocketAddress(Client.HOST, 80), 0);
		http.createContext("/", new com.sun.net.httpserver.HttpHandler()
		{
			int next;

			public void handle(com.sun.net.httpserver.HttpExchange x) throws java.io.IOException
			{
				x.getRequestBody().readAllBytes();
				byte[] body = answers[next + 1].getBytes("UTF-8");
				x.sendResponseHeaders(Integer.parseInt(answers[next]), body.length == 0 ? -1 : body.length);
				x.getResponseBody().write(body);
				x.close();
				next += 2;
			}
		});
		http.start();
		return http;
	}

	@Test
	public void sessionAnswersAndFailures() throws Exception
	{
		// every line is read on its own: broken and unknown ones are passed over
		HttpServer http = scripted(new String[] { "200",
				"event=x&account=a&network=MASTER\n\ngarbage\ncall=nosuchcall\ncall=alert&value=100%\n"
						+ "call=alert&value=caf%C3%A9+%26+tea%3D1&quit=false\n",
				"500", "call=alert&value=not+read" });
		Session session = new Session(2, client.app().getNavigator());
		client.app().setDialog(session);

		try
		{
			session.validateLoginName("somebody");
			AccountSteps.waitDialog(client, "updatemessage");
			assertEquals("caf\u00e9 & tea=1", AccountSteps.dialogText(client));
			client.key(Client.SOFT_LEFT);

			// an answer other than 200 is not read
			session.validateLoginName("somebody");
			Thread.sleep(1000);
			assertNull(client.dialog());
		}
		finally
		{
			http.stop(0);
		}

		// without automatic reconnecting, no server is a lost connection at once
		session.setAutoReconnect(false);
		session.validateLoginName("somebody");
		AccountSteps.waitDialog(client, "connectionlost");
		client.app().setDialog(null);
		Client.startServer(true);
	}
}
