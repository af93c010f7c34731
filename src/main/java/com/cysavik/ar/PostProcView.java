package com.cysavik.ar;

import com.badlogic.gdx.ApplicationListener;

/**
 * Every member returns zero, false or null, or does nothing, and the class holds no state.
 */
public final class PostProcView implements ApplicationListener {

	@Override
	public final int b() {
		return 0;
	}

	@Override
	public final int c() {
		return 0;
	}

	@Override
	public final int d() {
		return 0;
	}

	@Override
	public final int e() {
		return 0;
	}

	@Override
	public final float f() {
		return 0;
	}

	@Override
	public final boolean h() {
		return false;
	}

	@Override
	public final boolean a() {
		return false;
	}

	@Override
	public final boolean a(String str) {
		return false;
	}

	@Override
	public final void i() {
	}

	@Override
	public final b_2 g() {
		return null;
	}
}
