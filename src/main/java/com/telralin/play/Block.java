/*
 * Mutable holder that ties an ImageView to an int position and a show flag. The constructor sets
 * all three through the setters, and the class does no other work on them.
 */
package com.telralin.play;

import android.widget.ImageView;

public class Block {
	int position;
	boolean showBlock;
	ImageView imageView;

	public Block(ImageView imageView, int position, boolean showBlock) {
		this.setPosition(position);
		this.setShowBlock(showBlock);
		this.setImageView(imageView);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isShowBlock() {
		return showBlock;
	}

	public void setShowBlock(boolean showBlock) {
		this.showBlock = showBlock;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
}
