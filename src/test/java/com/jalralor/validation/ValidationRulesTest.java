/*
 * Runs TextValidator and the validation classes against real EditTexts under Robolectric. setUp
 * builds the register form's chain: a mobile regex, a required code, a password of at least 3
 * characters, and a repeat equal to the first. The chain is attached to a submit button. The fail
 * listener records which field failed, and messages are read back from the latest toast. The last
 * two tests call doValidate of NumberValidation and IDNumberValidation directly.
 */
package com.jalralor.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralor.config.Config;
import com.jalralor.validation.validations.EqualOtherValidation;
import com.jalralor.validation.validations.IDNumberValidation;
import com.jalralor.validation.validations.NumberValidation;
import com.jalralor.validation.validations.RegexValidation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the register/reset-password, member-card and employee forms run. */
@RunWith(RobolectricTestRunner.class)
public class ValidationRulesTest {

	private Context ctx;
	private EditText mobile, code, password, passwordAgain;
	private Button submit;
	private TextView failed;
	/**
	 * The chain is built before any text is filled in, so submit starts out disabled.
	 */
	private TextValidator form;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		mobile = new EditText(ctx);
		code = new EditText(ctx);
		password = new EditText(ctx);
		passwordAgain = new EditText(ctx);
		submit = new Button(ctx);
		// The same chain as RegisterActivity / ResetPasswordActivity.
		form = new TextValidator(ctx, submit)
				.add(new ValidationModel(mobile, new RegexValidation(RegexValidation.REGEX_MOBILE, "请输入手机号", "请输入正确的11位手机号", true)))
				.add(new ValidationModel(code, new RegexValidation(null, "请输入验证码", "请输入正确的验证码", true)))
				.add(new ValidationModel(password, new RegexValidation("^.{3,}$", "密码不能为空", "密码长度不能少于3位", true)))
				.add(new ValidationModel(passwordAgain, new EqualOtherValidation(password, "两次输入密码不一致")))
				.execute();
		// failed keeps the TextView that last failed, so tests can compare it with assertSame.
		form.setOnValidFailListener(new TextValidator.OnValidFailListener() {
			@Override
			public void onFail(TextView tv, String value) {
				failed = tv;
			}
		});
	}

	private void fill(String m, String c, String p, String p2) {
		mobile.setText(m);
		code.setText(c);
		password.setText(p);
		passwordAgain.setText(p2);
	}

	@Test
	public void submitIsEnabledOnlyWhileEveryFieldHasNonBlankText() {
		assertFalse(submit.isEnabled());
		// "   " counts as blank, so one whitespace-only field keeps submit disabled.
		fill("13800138000", "1234", "abc", "   ");
		assertFalse(submit.isEnabled());
		passwordAgain.setText("abc");
		assertTrue(submit.isEnabled());
		// Clearing any field disables submit again; the state follows every text change, not just
		// the first fill.
		code.setText("");
		assertFalse(submit.isEnabled());
	}

	@Test
	public void validateStopsAtTheFirstFailingFieldAndShowsItsMessage() {
		// Mobile, password and repeat all fail here, but only mobile is reported; once mobile is
		// valid, the short password is reported before the mismatch.
		fill("12345678901", "1234", "ab", "xy");
		assertFalse(form.validate());
		assertSame(mobile, failed);
		assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());

		mobile.setText("13800138000");
		assertFalse(form.validate());
		assertSame(password, failed);
		assertEquals("密码长度不能少于3位", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordsMustMatchExactly() {
		// The comparison is case-sensitive: "secret" and "Secret" differ.
		fill("13800138000", "1234", "secret", "Secret");
		assertFalse(form.validate());
		assertSame(passwordAgain, failed);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());

		passwordAgain.setText("secret");
		assertTrue(form.validate());
	}

	@Test
	public void amountsAreCheckedAgainstTheConfiguredMaximum() {
		NumberValidation required = new NumberValidation(0L, Config.MAX_RECHARGE_AMOUNT, "充值金额不能为空", "超出范围", true);
		// The bounds are inclusive: the maximum passes, while one over and -1 fail; decimals such
		// as 99.5 are accepted.
		assertTrue(required.doValidate(ctx, String.valueOf(Config.MAX_RECHARGE_AMOUNT)));
		assertTrue(required.doValidate(ctx, "99.5"));
		assertFalse(required.doValidate(ctx, String.valueOf(Config.MAX_RECHARGE_AMOUNT + 1)));
		assertFalse(required.doValidate(ctx, "-1"));
		// Non-numeric text gets the out-of-range message, while blank text gets the empty-field
		// message.
		assertFalse(required.doValidate(ctx, "abc"));
		assertEquals("超出范围", ShadowToast.getTextOfLatestToast());
		assertFalse(required.doValidate(ctx, " "));
		assertEquals("充值金额不能为空", ShadowToast.getTextOfLatestToast());

		NumberValidation optional = new NumberValidation(0L, Config.MAX_GIVING_AMOUNT, null, null, false);
		// With required false an empty value passes, so null messages are never shown.
		assertTrue(optional.doValidate(ctx, ""));
	}

	@Test
	public void idNumberNeedsShapeAndCheckDigitButMayBeLeftBlank() {
		// As AddEmployee builds it.
		IDNumberValidation v = new IDNumberValidation("", "请输入正确的身份证号", false);
		// The 18-character number may end in X as its check digit; a changed last digit fails the
		// check.
		assertTrue(v.doValidate(ctx, "11010519491231002X"));
		assertTrue(v.doValidate(ctx, "440301199003071230"));
		assertTrue(v.doValidate(ctx, "  "));
		assertFalse(v.doValidate(ctx, "440301199003071231"));
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
		// A month of 13 fails even with the right length and an X at the end.
		assertFalse(v.doValidate(ctx, "44030119901307123X"));

		// When required, empty input fails and shows the empty message.
		assertFalse(new IDNumberValidation("请输入身份证号", "", true).doValidate(ctx, ""));
		assertEquals("请输入身份证号", ShadowToast.getTextOfLatestToast());
	}
}
