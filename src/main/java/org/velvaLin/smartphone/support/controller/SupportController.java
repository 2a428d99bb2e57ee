/*
 * Fills in the support chat session for the signed-in account when the screen is created: onCreate
 * sets the layout and then calls init. init copies the email, name, phone, avatar, user id and
 * alias from the AccountDAO singleton into the Crisp user and session, then tags the session with
 * two segments.
 */
package org.velvaLin.smartphone.support.controller;

import android.os.Bundle;

import im.crisp.sdk.Crisp;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.base.BaseController;

public class SupportController extends BaseController
{
	private static final String kTagDataKeyUserId   = "connect_user_id";
	private static final String kTagDataKeyAlias    = "alias";

	//region Init
	@Override
	protected void init() 
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Crisp.User.setEmail(AccountDAO.getInstance().getEmail());
		Crisp.User.setNickname(AccountDAO.getInstance().getName());
		Crisp.User.setPhone(AccountDAO.getInstance().getDid());
		Crisp.User.setAvatar(AccountDAO.getInstance().getImage());
		// The user id and alias are stored as session key-value data under the two constant keys,
		// not as user profile fields.
		Crisp.Session.setData(kTagDataKeyUserId, AccountDAO.getInstance().getUserId());
		Crisp.Session.setData(kTagDataKeyAlias, AccountDAO.getInstance().getAlias());
		Crisp.Session.setSegments("connect","talk_app");
	}
	//endregion

	//region Lifecycle
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_controller);
		
		init();
	}
	//endregion
}
