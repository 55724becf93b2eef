/*
 * Abstract activity whose only contract is a factory method returning another RegistroActivity; it
 * adds no screen logic of its own.
 */
package net.selvevio.android.pos.registro;

import android.app.Activity;

/**
 * Registration screen of a distribution. DistribucionesFactory picks the subclass for the
 * distribution's country.
 */
public abstract class RegistroActivity extends Activity {

	public abstract RegistroActivity createRegistroActivity();
}
