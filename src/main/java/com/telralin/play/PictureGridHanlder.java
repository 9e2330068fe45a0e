package com.telralin.play;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.telralin.R;
import com.telralin.utils.Utils;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Covers the picture with an n-by-n grid of blocks and every 500 ms hides a random few, so parts
 * of the picture show through.
 */
public class PictureGridHanlder {

	ImageView pictureToGuessImg;
	int rowsColNumb,noOfShownBlocks;
	Context context;
	ArrayList<Block> blocksList;
	GridLayout gridLayout;
	float gridSize;
	Timer timer;
	
	
	public PictureGridHanlder(Context context,ImageView pictureToGuessImg,GridLayout gridLayout) {
		this.context=context;
		this.pictureToGuessImg=pictureToGuessImg;
		this.gridLayout=gridLayout;
	}
	
	
	
	public void generatePictureGrid(Drawable drawable, int rowsColNumb)
	{
		gridSize= context.getResources().getDimension(R.dimen.play_layout_picture_container);
		// Example: rowsColNumb 4 gives 16 blocks, numbered 1 to 16, each sized from the container
		// dimension split four ways.
		int totalRowsCol=rowsColNumb*rowsColNumb;
		setPicture(drawable);
		blocksList = new ArrayList<Block>();
		gridLayout.setOrientation(GridLayout.HORIZONTAL);
		gridLayout.setColumnCount(rowsColNumb);
		gridLayout.setRowCount(rowsColNumb);
		for(int i=0;i<totalRowsCol;i++)
		{
			ImageView iv = new ImageView(context);
			int blockSize=Utils.roundUp(gridSize, rowsColNumb);
			iv.setLayoutParams(new ViewGroup.LayoutParams(blockSize, blockSize));
			iv.setImageResource(R.drawable.block);
			gridLayout.addView(iv);
			Block block=new Block(iv, i+1, true);
			blocksList.add(block);
		}
		// The count set here is how many random picks are hidden per tick; for a 4-by-4 grid, up
		// to 4 of 16.
		setNoOfShownBlocks(rowsColNumb);
		startBlockBlinking();
	}
	
	/**
	 * Shows blocks randomly on block grid using the levels for the difficulty
	 */
	public void startBlockBlinking()
	{
		//At the start of the timer.
		final Handler handler = new Handler(); 
		// The Handler is bound to the calling thread, which must have a Looper; timer ticks post
		// through it to that thread.
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {       
		    @Override
		    public void run() {
		    	handler.post(new Runnable() {
		            public void run() {       
		            	//Randomly hides blocks and updates their visibility.
		            	generateRandomBlocks(blocksList);
		    			((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// Applies the picks, then resets every block to shown, so each
								// tick starts from a full grid.
								for(int i=0;i<blocksList.size();i++)
								{
									if(blocksList.get(i).isShowBlock())
									{
										blocksList.get(i).getImageView().setVisibility(View.VISIBLE);
										blocksList.get(i).setShowBlock(true);
									}
									else
									{
										blocksList.get(i).getImageView().setVisibility(View.GONE);
										blocksList.get(i).setShowBlock(true);
									}
								}
							}
		    			});
		            }
		        });
		    }
		};
		// Runs at once, then every 500 ms until stopBlockBlinking.
		timer.schedule(doAsynchronousTask, 0, 500);
	}

	
	/**
	 * Stops the Blinking Blocks From Blinking 
	 */
	public void stopBlockBlinking()
	{
		if(timer!=null)
				timer.cancel();
	}
	
	/**
	 * Randomly picks blocks to hide on the grid
	 * @param blocksList
	 */
	private void generateRandomBlocks(ArrayList<Block> blocksList)
	{
		Random randomGenerator = new Random();
		// Picks are drawn with replacement, so the same block can be hit twice and fewer blocks
		// may hide.
		for (int idx = 1; idx <= noOfShownBlocks; ++idx){
			int randomInt = randomGenerator.nextInt(blocksList.size());
			blocksList.get(randomInt).setShowBlock(false);
		}
	}
	
	/**
	 * Returns the no. of blocks that are shwon on Picture grid
	 * @return
	 */
	public int getNoOfShownBlocks() {
		return noOfShownBlocks;
	}
	/**
	 * Sets the blocks that are to be shown on the Picture Grid
	 * @param noOfShownBlocks
	 */
	public void setNoOfShownBlocks(int noOfShownBlocks) {
		this.noOfShownBlocks = noOfShownBlocks;
	}
	
	public int getRowsColNumb() {
		return rowsColNumb;
	}

	public void setRowsColNumb(int rowsColNumb) {
		this.rowsColNumb = rowsColNumb;
	}

	public void setPicture(Drawable drawable)
	{
		Utils.setBackground(pictureToGuessImg, drawable);
	}
	
	/**
	 * Changes Difficulty or grid size of the picture 
	 * @param picture
	 * @param rowsColNumb
	 */
	public void changeDifficultyOfGrid( final Drawable picture, final int rowsColNumb) {

		// The old timer is stopped and the old views removed before rebuilding, so only the new
		// timer drives the new block list.
		stopBlockBlinking();
		gridLayout.removeAllViews();

		generatePictureGrid(picture, rowsColNumb);
	}
}
