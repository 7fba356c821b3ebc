/*
 * Builds a vertical form of three EditTexts, for user code, user name and password, added in that
 * order. register() copies the texts into an MUserVO and posts it as USER/REGISTER.
 */
package hd.merp.mobileapp;

import android.widget.EditText;
import android.widget.LinearLayout;

import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.vo.muap.pub.MUserVO;

/**
 * 用户注册：编码、名称、密码，提交到服务器
 */
public class RegisterView extends LinearLayout {
	private EditText usercodeView;
	private EditText usernameView;
	private EditText passwordView;

	public RegisterView(LoginActivity context) {
		super(context);
		setOrientation(VERTICAL);
		usercodeView = addField(context, "用户编码");
		usernameView = addField(context, "用户名称");
		passwordView = addField(context, "密码");
	}

	private EditText addField(LoginActivity context, String hint) {
		EditText field = new EditText(context);
		field.setHint(hint);
		addView(field);
		return field;
	}

	public void register() throws Exception {
		MUserVO userVO = new MUserVO();
		userVO.setUsercode(usercodeView.getText().toString());
		userVO.setUsername(usernameView.getText().toString());
		userVO.setPassword(passwordView.getText().toString());
		// BillTools.isNull treats null and whitespace-only text as empty, so "  " is rejected and
		// no request is sent.
		if (BillTools.isNull(userVO.getUsercode()) || BillTools.isNull(userVO.getUsername())
				|| BillTools.isNull(userVO.getPassword()))
			throw new Exception("输入的参数不能为空");
		// The response is not read; callers learn of a failure only through an exception thrown by
		// post.
		HttpClientUtil.post(userVO, "USER", "REGISTER");
	}
}
