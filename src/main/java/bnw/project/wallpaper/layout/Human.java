/*
 * A character in an OpenGL wallpaper that moves and draws itself each frame. animation() advances
 * its state: a bouncing event icon, a popup window that grows in, a thrown fall under gravity, or
 * a random cycle of resting, walking and drifting. drawHuman() then draws the body, face and
 * overlays from the counters animation() left. drawHuman() is also the only place the anim field
 * is assigned, so it must run before animation() reads anim for walk codes 1 to 4. The touch
 * methods switch between idle, held, dropping and window modes, and refreshAction() must run
 * during a drag so a release has fling speeds to use.
 */
package bnw.project.wallpaper.layout;

import android.opengl.GLU;
import android.os.Bundle;
import android.os.Message;

import bnw.project.wallpaper.data.HumanAnimData;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Human {

	private MyRenderer renderer;
	
	/**
	 * eventSw is the texture index of the event icon, 0 when there is none. starCnt is the icon's
	 * vertical offset, and starSubCnt is its phase, running 0 to 9.
	 */
	private int eventSw, starCnt, starSubCnt;

	/**
	 * x and y are canvas coordinates. timeX and timeY are fling speeds from refreshAction.
	 * dropTime is the time elapsed in the current fall. height is the fall height in units of 60
	 * canvas pixels.
	 */
	private float x, y, startX, startY, timeX, timeY, dropTime, height;
	private int idx, faceIdx, bodyIdx, tmpBodyIdx;
	private HumanAnimData anim;
	private int sw;
	/**
	 * Frame counter shared by every mode. drawHuman reduces it modulo anim.frameLength, so values
	 * past the clip length still pick a valid frame.
	 */
	private int animationCnt;
	
	private Random random;
	
	private int dropsw;
	
	private boolean isTouched, isDrop, isCal, isFixed, isPlus;
	private int stopCnt, stopLimit;
	private long startTime, endTime;

	private int curLoop;
	private int curWait;
	private int specialCnt;
	
	private boolean isDTouched;
	private int windowCnt;

	private boolean isOneTouch;

	private boolean isFlying;
	
	private int screen;
	
	private int scale =128;
	private int faceY;
			
	public Human(MyRenderer parent, int idx, int faceIdx, int bodyIdx, boolean isFixed, int isFixedX, int isFixedY, boolean isPlus, int screen) {
		this.renderer = parent;
		this.idx = idx;
		this.faceIdx = faceIdx;
		this.bodyIdx = bodyIdx;
		// Each body owns a block of 96 textures: four action blocks of 24, at offsets 0, 24, 48
		// and 72. So a bodyIdx of 71 gives entry 0 of bodyVector, and 167 gives entry 1.
		this.tmpBodyIdx = (bodyIdx -71) / 96;
		this.isFixed = isFixed;
		this.isPlus = isPlus;
		this.screen = screen;
		random = new Random();
		if (isFixed) {
			x = isFixedX;
			y = isFixedY;
		} else {
			// Random.nextInt throws if a limit pair is not strictly increasing, so limitX2 must
			// exceed limitX1 and limitY2 must exceed limitY1.
			x = parent.app.limitX1 + random.nextInt(parent.app.limitX2 - parent.app.limitX1);
			y = parent.app.limitY1 + random.nextInt(parent.app.limitY2 - parent.app.limitY1);
		}
	}	

	public void setAction(int val) {
		sw = val;
	}

	public void animation() {
				
		if (eventSw > 0) {
			// Over ten ticks starCnt gains 0+1+2+3+4 = 10, then loses 4+3+2+1+0 = 10. The icon
			// therefore rises and falls and returns to its start every ten ticks.
			if (starSubCnt < 5) {
				starCnt += starSubCnt;
			} else {
				starCnt -= (9 - starSubCnt);
			}
			
			starSubCnt++;
			if (starSubCnt >= 10) {
				starSubCnt = 0;
			}
		}
		
		
		if (isDTouched) {
			// 윈도우 애니메이션
			if (windowCnt < 10) {
				// windowCnt goes 0, 2, 4, 6, 8, 10 and stops. drawHuman divides the window size by
				// 11 - windowCnt, so it grows from 1/11 through 1/9 to full size.
				windowCnt += 2;
			}
		}else if (isTouched || isDrop) {
			animationCnt ++;
			
			// While held or dropping the counter wraps at 36 and never grows without bound.
			if (animationCnt == 36) {
				animationCnt = 0;
			}
			
			if (isDrop) {
				if (y > renderer.app.limitY2-50) {
					isCal = false;
					isDrop = false;
					isTouched = false;
					stopCnt = 0;
					animationCnt = 0;
					
					setAction(0);
					y = renderer.app.limitY2-50;

					// Only falls of at least 15 units, which is 900 pixels, are reported. The
					// handler receives message 0 with the index and the whole-number height, and
					// height is cleared so it is reported once.
					if (height >= 15 && dropTime > 0) {
						Bundle data = new Bundle();
						data.putInt("idx", idx);
						data.putInt("height", (int) height);
						Message msg = renderer.handler.obtainMessage();
						msg.what = 0;
						msg.setData(data);
						renderer.handler.sendMessage(msg);
						height = 0;
					}
					dropTime = 0;
				} else {

					if (endTime == 0) {
						// endTime of 0 means no drag was ever timed, so there are no speeds and
						// the figure is placed on the ground line instead.
						y = renderer.app.limitY2-50;
					} else {
						switch (dropsw) {
						case 0:
							x += timeX;
							// Vertical step is gravity 4.9·t² minus the launch speed. For example,
							// with timeY 5 and dropTime 0.9 the step is 3.97 - 5 = -1.03, so the
							// figure still rises. The first tick where the step turns non-negative
							// is the apex, and isCal makes height be measured there only once per
							// fall.
							float a = 4.9f * dropTime * dropTime - timeY;
							
							if (a >= 0 && !isCal) {
								isCal = true;
								
								if (y < 0) {
									height = (-y + renderer.app.limitY2)/ 60f;
								} else {
									height = (renderer.app.limitY2 - y) / 60f;
								}
							}
							
							y += a;
							break;
						case 1:
							x -= timeX;
							a = 4.9f * dropTime * dropTime - timeY;
							
							if (a >= 0 && !isCal) {
								isCal = true;
								
								if (y < 0) {
									height = (-y + renderer.app.limitY2)/ 60f;
								} else {
									height = (renderer.app.limitY2 - y) / 60f;	
								}
							}
							y += a;
						}
					// Side walls clamp x, halve the horizontal speed and reverse direction, so
					// each bounce travels half as far as the one before.
					if (x < renderer.app.limitX1) {
						x = renderer.app.limitX1;
						timeX = timeX / 2.0f;
						dropsw = 0;
					} else if (x > renderer.app.limitX2) {
						x = renderer.app.limitX2;
						timeX = timeX / 2.0f;
						dropsw = 1;
					}
				
					// Time advances by 0.3 per tick, so the gravity term grows quadratically.
					dropTime += 0.3f;
				}
				}			
			}
			
		} else {
			// Idle behaviour by action code. 0 is rest. 1 and 3 move left and 2 and 4 move right,
			// following anim.action's step pattern. 5 to 16 are fixed diagonal drifts.
			switch (sw) {
			case 0 : break;
			case 1: if (!isFixed){
						if ( anim.action ==1) {
							
							if (animationCnt >= 11) {
								// The step is half the wait still remaining, so movement slows as
								// curWait counts up toward anim.wait.
								x -= ((anim.wait - curWait) / 2);
							}
						} else if ( anim.action == 2) {
							if (anim.action == 2) {
								if (curLoop == 1) {
									x -= ((anim.wait - curWait) / 2);
								}
							}
						} else if ( anim.action ==3) {
							if (animationCnt > 2 && animationCnt < 5) {
								x -= 5;
							}
						} else if (anim.action == 4)  {
							x -= 6;
						} else if (anim.action == 101) {
							if (curLoop == 1) {
								// Moves 40 pixels along a direction of animationCnt·30 degrees. At
								// frame 3, cos is 0 and sin is 1, so only y changes, by 40.
								x = (float) (x - 40.f * Math.cos(Math.toRadians(animationCnt * 30)));
								y = (float) (y - 40.f * Math.sin(Math.toRadians(animationCnt * 30)));
							}
						} else if (anim.action == 102) {
							y -= 0.5f;
						} else if (anim.action == 103) {
							if (animationCnt < 5) {
								x -= 10;
							} else {
								x += 2;
							}
						}
					}
					
				break;
				
			case 2: if (!isFixed){					
						if ( anim.action ==1) {
							if (animationCnt >= 11) {
								x += ((anim.wait - curWait) / 2);
							}
						} else if ( anim.action == 2) {
							if (anim.action == 2) {
								if (curLoop == 1) {
									x += ((anim.wait - curWait) / 2);
								}
							}
						} else if ( anim.action ==3) {
							if (animationCnt > 2 && animationCnt < 5) {
								x += 5;
							}
						} else if ( anim.action ==4) {
							x += 6;
						} else if (anim.action == 101) {
							if (curLoop == 1) {
								x = (float) (x + 40.f * Math.cos(Math.toRadians(animationCnt * 30)));
								y = (float) (y - 40.f * Math.sin(Math.toRadians(animationCnt * 30)));
							}
						} else if (anim.action == 102) {
							y -= 0.5f;
						} else if (anim.action == 103) {
							if (animationCnt < 5) {
								x += 10;
							} else {
								x -= 2;
							}
						}
					}
				break;
				
			case 3: if (!isFixed){
						if ( anim.action ==1) {
							if (animationCnt >= 11) {
								x -= ((anim.wait - curWait) / 2);
							}
						} else if ( anim.action == 2) {
							if (anim.action == 2) {
								if (curLoop == 1) {
									x -= ((anim.wait - curWait) / 2);
								}
							}
						} else if ( anim.action ==3) {
							if (animationCnt > 2 && animationCnt < 5) {
								x -= 5;
							}
						} else if ( anim.action ==4) {
							x -= 6;
						} else if (anim.action == 101) {
							if (curLoop == 1) {
								x = (float) (x - 40.f * Math.cos(Math.toRadians(animationCnt * 30)));
								y = (float) (y - 40.f * Math.sin(Math.toRadians(animationCnt * 30)));
							}
						} else if (anim.action == 102) {
							y -= 0.5f;
						} else if (anim.action == 103) {
							if (animationCnt < 5) {
								x -= 10;
							} else {
								x += 2;
							}
						}
					}
				break;
				 
			case 4: if (!isFixed){
					if ( anim.action ==1) {
						if (animationCnt >= 11) {
							x += ((anim.wait - curWait) / 2);
						}
					} else if (anim.action == 2) {
							if (anim.action == 2) {
								if (curLoop == 1) {
									x += ((anim.wait - curWait) / 2);
								}
							}
				} else if ( anim.action ==3) {
					if (animationCnt > 2 && animationCnt < 5) {
						x += 5;
					}
				} else if ( anim.action ==4) {
					x += 6;
				} else if (anim.action == 101) {
							if (curLoop == 1) {
								x = (float) (x + 40.f * Math.cos(Math.toRadians(animationCnt * 30)));
								y = (float) (y - 40.f * Math.sin(Math.toRadians(animationCnt * 30)));
							}
						} else if (anim.action == 102) {
							y -= 0.5f;
						} else if (anim.action == 103) {
							if (animationCnt < 5) {
								x += 10;
							} else {
								x -= 2;
							}
						}
					}

				break;
			
			// Net steps per tick are: 5/6 x-1 y+2; 7/8 x-3 y-2, because they fall into 9/10; 9/10
			// x-1 y-2; 11/12 x+1 y-2; 13/14 x+3 y+2, because they fall into 15/16; 15/16 x+1 y+2.
			case 5:case 6: x -= 1; y += 2; break;	
			// 7 and 8 fall through to the 9/10 movement
			case 7:case 8: x -= 2;
			case 9:case 10: y -= 2; x -= 1; break;

			case 11:case 12: x += 1; y -= 2; break;

			// 13 and 14 fall through to the 15/16 movement
			case 13:case 14: x += 2; 
			case 15:case 16: y += 2; x += 1; break;
			}
			
			// Non-fixed figures are clamped to the limits after every move. Fixed figures are
			// never moved here.
			if (!isFixed) {
				if (x > renderer.app.limitX2) {
					x = renderer.app.limitX2;
				} else if (x < renderer.app.limitX1) {
					x = renderer.app.limitX1;
				}

				if (y > renderer.app.limitY2) {
					y = renderer.app.limitY2;
				} else if (y < renderer.app.limitY1) {
					y = renderer.app.limitY1;
				}
			}

			if (sw == 0) {
				// A rest lasts 10 to 49 ticks, drawn when it starts. It then picks any action from
				// 0 to 16. A fixed figure keeps only walk codes 1 to 4 and maps everything else to
				// rest, so it never drifts.
				if (stopCnt == 0) {
					stopLimit = random.nextInt(40) + 10;
					animationCnt = 0;
				}
				stopCnt++;
				
				// A flying figure keeps cycling its frames while resting.
				if (isFlying) {
					animationCnt ++;
				}
				
				if (stopCnt >= stopLimit) {
					animationCnt = 0;
					stopCnt = 0;
					int r = 0;
					if (!isFixed) {
						r = random.nextInt(17);
						if (sw >= 1 && sw <= 4) {
							r = random.nextInt(17);
						}
						setAction(r);
					} else {
						r = random.nextInt(17);
						if (r < 1 || r > 4) {
							r = 0;
						}
						setAction(r);
					}
				}
			} else {
			
				if ((sw >= 1 && sw <= 4)) {
					// A walk plays frameLength frames, repeats them loop times, then holds the
					// last frame for wait extra ticks. With frameLength 6, loop 2 and wait 3, that
					// is 6 + 6 + 3 ticks, plus one final tick to finish.
					if (animationCnt >= anim.frameLength - 1) {
						
						if (curLoop < anim.loop - 1) {
							animationCnt = 0;
							curLoop++;
						} else {
							if (curWait < anim.wait) {
								curWait++;
							} else {
								curWait = 0;
								curLoop = 0;
								animationCnt = 0;

								// Clip 88 ends by turning around. specialCnt values 1 and 2 swap
								// 1↔2 or 3↔4, which reverses direction. Value 3 replays the same
								// direction. Value 4 resets the count and leaves the turn
								// sequence.
								if (anim.id == 88) {
									specialCnt++;
									if (specialCnt < 3) {
										if (sw == 1 || sw == 3) {
											sw++;
										} else {
											sw--;
										}
									} else if (specialCnt >= 4) {
										specialCnt = 0;
										int r = 0;
										if (!isFixed) {
											r = random.nextInt(17);
											if (sw >= 1 && sw <= 4) {
												r = 0;
											}
											setAction(r);
										} else {
											setAction(0);
										}
									}
								} else {
									if (!isFixed) {
										int r = random.nextInt(17);
										// sw is still 1 to 4 at this point, so r becomes 0 and a
										// finished walk always returns to rest.
										if (sw >= 1 && sw <= 4) {
											r = 0;
										}
										setAction(r);
									} else {
										setAction(0);
									}
								}
							}
						}

					} else {
						animationCnt++;
					}

				} else {
					animationCnt++;
					// Drift codes 5 to 16 run for one clip length, then choose a new random
					// action.
					if (animationCnt >= anim.frameLength) {
						animationCnt = 0;
						setAction(random.nextInt(17));
					}
				}
			}
		}
	}

	/**
	 * Picks the anim record for the current mode and binds textures at bodyIdx + action offset +
	 * 2·frame. It draws the body quad, the face offset and rotated by that frame's position and
	 * rotation, and an optional second body layer at the next texture index. Overlays follow. Each
	 * draw resets the modelview matrix, so the draws do not depend on one another.
	 */
	public void drawHuman(GL10 gl, GLRectangle mRect) {
		float tmpx = x;
		float ttmpx, ttmpy;
		float tmpy = y;
		
		if (isTouched || isDrop) {
			// Held or dropping figures use clip slot 1 and the texture block at offset 24.
			anim = renderer.app.animData.get(renderer.app.bodyVector.get(tmpBodyIdx).animIdx[1]);
			int anicnt = animationCnt % anim.frameLength;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[bodyIdx + 24 + anicnt * 2]);
	
			draw(gl, mRect, tmpx+50, tmpy+50, 0, 0, 0f, scale, scale, 0, 0, 1, 1);
	
			gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[faceIdx]);
	
			// faceY is subtracted here but added in the idle branch.
			draw(gl, mRect, tmpx + anim.position[anicnt][0], tmpy + anim.position[anicnt][1] - faceY, 0,
					 0, anim.rotation[anicnt], 97, 97, 0, 0, 1, 1);
			
			if (anim.isDoubleTexture) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[bodyIdx + 24 + anicnt * 2 + 1]);
				
				draw(gl, mRect, tmpx+50, tmpy+50, 0, 0, 0f, scale, scale, 0, 0, 1, 1);
			}
			
			// Name tag texture is idx + 11, a 90×20 quad placed relative to the figure.
			if (renderer.app.isNaming) {
				ttmpx = renderer.ratioX - tmpx * renderer.humanRatioX;
				ttmpy = renderer.ratioY - (tmpy + 155) * renderer.humanRatioY;
				gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[idx + 11]);
				gl.glLoadIdentity();
				GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);
				mRect.setCoords(0, 0, 90 * renderer.sizeRatioX, 20 * renderer.sizeRatioY, 0, 0, 1, 1);
				mRect.draw(gl);
			}
		} else {
				int actId;
				
				// Clip slots are 2 for codes 1/2 (texture offset 48), 3 for codes 3/4 (offset 72)
				// and 0 for all other codes (offset 0).
				if (sw == 1 || sw == 2) {
					anim = renderer.app.animData.get(renderer.app.bodyVector.get(tmpBodyIdx).animIdx[2]);
					actId = 2;
					int anicnt = animationCnt % anim.frameLength;
					gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[bodyIdx + 48 + anicnt * 2]);	
				} else if (sw == 3 || sw == 4) {
					anim = renderer.app.animData.get(renderer.app.bodyVector.get(tmpBodyIdx).animIdx[3]);
					actId = 3;
					int anicnt = animationCnt % anim.frameLength;					
					gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[bodyIdx + 72 + anicnt * 2]);	
				} else if (sw >= 11){
					anim = renderer.app.animData.get(renderer.app.bodyVector.get(tmpBodyIdx).animIdx[0]);
					actId = 0;
					int anicnt = animationCnt % anim.frameLength;
					gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[bodyIdx + anicnt * 2]);	
				} else {
					anim = renderer.app.animData.get(renderer.app.bodyVector.get(tmpBodyIdx).animIdx[0]);
					actId = 0;
					int anicnt = animationCnt % anim.frameLength;
					gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[bodyIdx + anicnt * 2]);	
				}
				
				int anicnt = animationCnt % anim.frameLength;
				
				// 왼쪽 볼때는 좌우 반전
				if (sw != 0 && sw != 1 && sw != 3 && (sw < 5 || sw > 10)) {
					draw(gl, mRect, tmpx+50, tmpy+50, 0, 0, 0f, scale, scale, 1, 0, -1, 1);
				} else {
					draw(gl, mRect, tmpx+50, tmpy+50, 0, 0, 0f, scale, scale, 0, 0, 1, 1);
				}
			
				gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[faceIdx]);
				if (sw != 0 && sw != 1 && sw != 3 && (sw < 5 || sw > 10)) {
					draw(gl, mRect, tmpx + (100 - anim.position[anicnt][0]), tmpy + anim.position[anicnt][1] + faceY, 0,
							 0, -anim.rotation[anicnt], 97, 97, 1, 0, -1, 1);
				} else {
					draw(gl, mRect, tmpx + anim.position[anicnt][0], tmpy + anim.position[anicnt][1] + faceY, 0,
							 0, anim.rotation[anicnt], 97, 97, 0, 0, 1, 1);
				}
				
				if (anim.isDoubleTexture) {
					// actId·24 reproduces the same 0, 48 or 72 offset chosen above, and +1 selects
					// the second layer.
					gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[bodyIdx + actId * 24 + anicnt * 2 + 1]);
					if (sw != 0 && sw != 1 && sw != 3 && (sw < 5 || sw > 10)) {
						draw(gl, mRect, tmpx+50, tmpy+50, 0, 0, 0f, scale, scale, 1, 0, -1, 1);
					} else {
						draw(gl, mRect, tmpx+50, tmpy+50, 0, 0, 0f, scale, scale, 0, 0, 1, 1);
					}
				}
				
				if (renderer.app.isNaming) {
					ttmpx = renderer.ratioX - tmpx * renderer.humanRatioX;
					ttmpy = renderer.ratioY - (tmpy- 75) * renderer.humanRatioY;					
					
					gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[idx + 11]);
					gl.glLoadIdentity();
					
					GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);
					mRect.setCoords(0, 0, 90 * renderer.sizeRatioX, 20 * renderer.sizeRatioY, 0, 0, 1, 1);
					mRect.draw(gl);
				}
			}
		
		
		// The event icon has priority over the one-touch icon. starCnt gives it the bounce
		// computed in animation().
		if (eventSw > 0) {
			ttmpx = renderer.ratioX - tmpx * renderer.humanRatioX;
			ttmpy = renderer.ratioY - (tmpy - 80 +starCnt) * renderer.humanRatioY;
			
			float ttmpW = 50 * renderer.sizeRatioX;
			float ttmpH = 50 * renderer.sizeRatioY;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[eventSw]);
			gl.glLoadIdentity();
			GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);
			mRect.setCoords(0, 0, ttmpW , ttmpH, 0, 0, 1, 1);
			mRect.draw(gl);

		} else if (isOneTouch) {
			ttmpx = renderer.ratioX - tmpx * renderer.humanRatioX;
			ttmpy = renderer.ratioY - (tmpy - 70) * renderer.humanRatioY;
			
			float ttmpW = 50 * renderer.app.windowSize * renderer.sizeRatioX;			
			float ttmpH = 50 * renderer.app.windowSize * renderer.sizeRatioX;
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[2962]);
			gl.glLoadIdentity();
			GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);
			mRect.setCoords(0, 0, ttmpW , ttmpH, 0, 0, 1, 1);
			mRect.draw(gl);
		}
		
		// draw window
		
		if (isDTouched) {
			
			// The popup window is drawn 70 pixels above the figure and scaled by windowCnt.
			// Non-fixed figures also get an extra 40×40 icon once the window is fully open.
			ttmpx = renderer.ratioX - tmpx * renderer.humanRatioY;
			
			if (!isFixed) {
			if (windowCnt == 10) {
				float ttmpW = 40 * renderer.sizeRatioX;
				float ttmpH = 40 * renderer.sizeRatioY;
				
				ttmpy = renderer.ratioY - (tmpy + 55) * renderer.humanRatioY;
				gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[9]);
				gl.glLoadIdentity();
				GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);
				mRect.setCoords(0, 0, ttmpW , ttmpH, 0, 0, 1, 1);
				mRect.draw(gl);
			}
			}
			ttmpy = renderer.ratioY - (tmpy- 70) * renderer.humanRatioY;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[7]);
			
			gl.glLoadIdentity();
			// 윈도우 위치 보정
			int menuCntOffset = 6 - renderer.app.menuCnt;
			if (isPlus) {
				// For plus figures this works out to 6 - 2 = 4, so the window shows two slots
				// whatever menuCnt is.
				menuCntOffset = 6 - (renderer.app.menuCnt - renderer.app.menuCnt + 2);
			}
			
			// 윈도우 폭과 중심을 구하기 위한 코드
			int wHalf = (318 - menuCntOffset * 53)/2;
			int wHalfSz = (int) (wHalf * renderer.app.windowSize);
			{
				
				// Near the left edge the window centre is moved to wHalfSz, and near the right
				// edge to canvasW - wHalfSz, so the whole window stays on the canvas.
				if (tmpx < wHalfSz) {
					ttmpx = renderer.ratioX - (wHalfSz - tmpx + tmpx) * renderer.humanRatioX;
					GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);	
				} else if (tmpx > renderer.app.canvasW - wHalfSz) {
					ttmpx = renderer.ratioX - (tmpx - (wHalfSz - (renderer.app.canvasW - tmpx))) * renderer.humanRatioX;
					GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);	
				} else {
					GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);	
				}
				
				// windowCnt never exceeds 10, so the divisor is at least 1 and cannot be zero.
				float ttmpW = (318 - menuCntOffset * 53) * renderer.app.windowSize * renderer.sizeRatioX / (11 - windowCnt);
				float ttmpH = 55 * renderer.app.windowSize * renderer.sizeRatioY / (11 - windowCnt);
				
				mRect.setCoords(0, 0, ttmpW , ttmpH, 0, 0, 1, 1);
				mRect.draw(gl);
			}
						
			// Slot icons appear only at full size. Slot i is centred wHalf - 27 - 53·i pixels from
			// the window centre, using the same edge shifting as the window.
			if (windowCnt == 10) {
				for (int i = 0; i < 6 - menuCntOffset; i++) {
					
					if (tmpx < wHalfSz) {
						ttmpx = renderer.ratioX - (wHalfSz - tmpx + tmpx - (wHalf - 27 - (i * 53)) 
								* renderer.app.windowSize) * renderer.humanRatioY;
					} else if (tmpx > renderer.app.canvasW - wHalfSz) {
						ttmpx = renderer.ratioX - (tmpx - (wHalfSz - (renderer.app.canvasW - tmpx)) - (wHalf - 27 - i * 53) 
								* renderer.app.windowSize) * renderer.humanRatioY;
					} else {
						ttmpx = renderer.ratioX - (tmpx - (wHalf - 27 - (i * 53)) 
								* renderer.app.windowSize) * renderer.humanRatioY;
					}
					
					// Plus figures show texture 2953 in slot 0 and a fixed-dependent texture in
					// the rest. Other figures use a fixed-dependent texture for empty slots, where
					// slots[i] is 0, and i + 2954 otherwise.
					if (isPlus) {
						if (i == 0) {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[2953]);
						} else {
							if (isFixed) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[2951]);

							} else {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[2952]);
							}
						}
						
					} else {
						if (renderer.app.slots[i] == 0) {
							if (isFixed){
								gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[2951]);
							} else {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[2952]);
							}

						} else {
							gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[i + 2954]);						
						}
					}
					
					gl.glLoadIdentity();
					
					GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0f, 0, 1, 0);

					mRect.setCoords(0, 0, 50 * renderer.app.windowSize * renderer.sizeRatioX, 50 * renderer.app.windowSize * renderer.sizeRatioY, 0, 0, 1, 1);
					mRect.draw(gl);
				}
			}
		}

		if (isFixed) {
			// marker shown on fixed humans
			ttmpx = renderer.ratioX - (tmpx + 25) * renderer.humanRatioX;
			ttmpy = renderer.ratioY - (tmpy + 75) * renderer.humanRatioY;
			float ttmpW = 30 * renderer.sizeRatioX;			
			float ttmpH = 30 * renderer.sizeRatioY;
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, renderer.app.mTextureID[2960]);
			gl.glLoadIdentity();
			GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);
			mRect.setCoords(0, 0, ttmpW , ttmpH, 0, 0, 1, 1);
			mRect.draw(gl);		
		}
	}
	
	/**
	 * Maps canvas coordinates into the GL view. The camera sits at ratio - position·humanRatio,
	 * and tx is reduced by 50 because callers pass x + 50. The rotation about z is applied after
	 * gluLookAt, so it turns the quad about its own origin.
	 */
	private void draw(GL10 gl, GLRectangle mRect, float tx, float ty, float rx, float ry, float rr, 
			float width, float height, float u, float v, float s, float t) {
		float ttmpx = renderer.ratioX - (tx - 50) * renderer.humanRatioX;
		float ttmpy = renderer.ratioY - ty * renderer.humanRatioY;
		float ttmpW = width * renderer.sizeRatioX;
		float ttmpH = height * renderer.sizeRatioY;
		
		gl.glLoadIdentity();
		GLU.gluLookAt(gl, ttmpx, ttmpy, -5f, ttmpx, ttmpy, 0.f, 0, 1, 0);
		mRect.setCoords(rx, ry, ttmpW, ttmpH, u, v, s, t);
		gl.glRotatef(rr, 0, 0, 1);
		mRect.draw(gl);
	}
	
	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}
	
	public void setStartX(float val) {
		this.startX = val;
	}

	public void setStartY(float val) {
		this.startY = val;
	}
	
	public void setX(float val) {
		this.x = val;
	}
	
	public void setY(float val) {
		this.y = val;
	}

	/**
	 * Call repeatedly while dragging. The first call starts a sample window at the current point.
	 * Speeds are 0.3·vx² and 0.5·vy² in pixels per millisecond, so their sign is lost and dropsw
	 * carries the horizontal direction instead.
	 */
	public void refreshAction() {
		
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
			startX = x;
			startY = y;
		}
		
		endTime = System.currentTimeMillis() - startTime;
		
		if (endTime != 0) {
			timeX = (0.3f * ((x - startX) / endTime) * ((x - startX) / endTime));
			timeY = ((y - startY) / endTime) * (0.5f * ((y - startY) / endTime));
		} else {
			timeX = 0;
			timeY = 0.5f;
		}
		
		if (x - startX > 0) {
			dropsw = 0;
		} else {
			dropsw = 1;
		}
		
		// A fast sample counts as a fling: it is scaled (timeX ×10, capped at 100; timeY ×5) and
		// keeps its start point. For example, 200 pixels in 100 ms gives 0.3·4 = 1.2, and then 12.
		// A slow sample restarts the window here, so only recent motion counts.
		if (timeX >= 1 || timeY >= 1) {
			timeX = timeX * 10;
			timeY = timeY * 5;
			
			if (timeX > 100) {
				timeX = 100f;
			}
		} else {
			if (timeX < 0) {
				timeX = 0f;
			}

			if (timeY < 0) {
				timeY = 0.5f;
			}
			
			startX = x;
			startY = y;
			
			startTime = System.currentTimeMillis();
		}
	}

	public int getIdx() {
		return this.idx;
	}

	public int getFaceIdx() {
		return this.faceIdx;
	}

	public int getBodyIdx() {
		return this.tmpBodyIdx;
	}

	public boolean getFixed() {
		return this.isFixed;
	}

	public boolean getIsPlus() {
		return this.isPlus;
	}

	public int getWindowAnimation() {
		return this.windowCnt;
	}

	public boolean isTouched() {
		return isTouched;
	}

	public boolean isDrop() {
		return isDrop;
	}
	
	public int getAct() {
		return sw;
	}

	public int animationCnt() {
		return animationCnt;
	}
	
	/**
	 * Only 1 means fixed; any other value clears it.
	 */
	public void setFixed(int fixed) {
		if (fixed == 1) {
			isFixed = true;
		} else {
			isFixed = false;
		}
	}
	
	public void setDoubleTouched(boolean val) {
		// Closing the window returns a fixed figure to rest. A non-fixed figure lets go into a
		// straight fall with zero speeds, but only when it is high enough, not flying and in
		// screen mode 0. endTime is forced non-zero so the fall branch runs instead of the ground
		// snap.
		if (!val) {
			isOneTouch = false;
			isDTouched = false;
			windowCnt = 0;

			if (isFixed){
				animationCnt = 0;
				stopCnt = 0;
				setAction(0);		
			} else if (y < renderer.app.canvasH - 300 && !isFlying && renderer.app.screenMode == 0) {
				isDrop = true;
				
				if (endTime == 0) {
					endTime = 1;
				}
				
				timeY = 0f;
				timeX = 0f;

				setAction(0);
			}
		} else {
			isDTouched = true;
			animationCnt = 0;
			specialCnt = 0;
			stopCnt = 0;
			setAction(0);	
		}

	}
	
	public void setTouched(boolean val) {
		// Ignored while the window is open. Releasing a non-fixed figure starts a fall using the
		// speeds from the last refreshAction. Pressing, or releasing a fixed figure, clears fall
		// state and sets code 2.
		if (!isDTouched){
			isTouched = val;
			if (!val && !isFixed) {

				isDrop = true;
				if (endTime == 0) {
					endTime = 1;
				}

			} else {
				dropTime = 0;
				isDrop = false;
				// a new fall measures its own height
				isCal = false;
				specialCnt = 0;
				animationCnt = 0;			
				setAction(2);
			}
		}
	}

	/**
	 * Starts a random walk, codes 1 to 4, from its first frame and loop, unless the figure is
	 * falling.
	 */
	public void setMotion() {
		if (!isDrop) {
			animationCnt = 0;
			curLoop = 0;
			curWait = 0;
			setAction(random.nextInt(4) + 1);
		}
	}
	
	/**
	 * Maps event kinds 0 to 3 to icon texture indices. Any other value keeps the current icon but
	 * still restarts its bounce.
	 */
	public void setIsEvent(int val) {
		starSubCnt = 0;
		starCnt = 0;

		if (val == 0) {
			eventSw = 0;
		} else if (val == 1) {
			eventSw = 8;
		} else if (val == 2) {
			eventSw = 10;
		} else if (val == 3) {
			eventSw = 2961;
		}
	}

	public int getIsEvent() {
		return eventSw;
	}

	public void setIsFlying(boolean val) {
		isFlying = val;

		if (renderer.app.screenMode < 2) {
			// y becomes limitY2 minus 0 to limitY2 - 101. With limitY2 of 700, that puts it
			// between 101 and 700. limitY2 must exceed 100 or nextInt throws.
			y = renderer.app.limitY2 - random.nextInt(renderer.app.limitY2 - 100);
		}
	}
	
	public void setScale(int val) {
		this.scale = val;
	}

	public int getScreen() {
		return this.screen;
	}
	
	public void resetHuman() {
		// stopCnt is left as it is, so a rest already in progress keeps its old limit.
		sw = 0;
		animationCnt = 0;
	}
	
	public void setFaceY(int y) {
		this.faceY = y;
	}
	
	public void setOneTouch(boolean val) {
		isOneTouch = val;
	}

	public boolean getOneTouch() {
		return isOneTouch;
	}
	
}
