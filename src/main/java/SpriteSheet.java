import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
	private static int[] bounds = new int[4];
	private static Graphics graphics;
	private static int[] transformTable = { 0, 2, 1, 3, 5, 7, 4, 6 };
	private int blendAlpha = -1;
	private int fadeAlpha = -1;
	static int textWidth;
	static int textHeight;
	byte[] charMap;
	private int letterSpacing = 0;
	private int reserved = 0;
	private static int startIndex = -1;
	private static int endIndex = -1;
	public static boolean textVisible = true;
	private boolean textActive;
	public static short[] lineOffsets = new short[200];
	public static int lineCount;
	private static int[] defaultAngle = { 90 };
	private int pendingIndex;
	static int[] scratchPixels = new int[6144];
	private static int[] rotationBuffer;
	private int frameCount;
	private short[] regionX;
	private short[] regionY;
	private short[] moduleW;
	private short[] moduleH;
	private byte[] moduleType;
	private int[] moduleColor;
	private short[] frameModuleCount;
	private short[] frameModuleStart;
	private byte[] frameTransforms;
	private byte[] partModuleIds;
	private short[] partOffsetX;
	private short[] partOffsetY;
	private byte[] partExtra;
	private byte[] partFlags;
	private short[] frameNumParts;
	private short[] frameStartIndex;
	private byte[] frameModuleIds;
	private byte[] frameAux;
	private short[] anchorX;
	private short[] anchorY;
	private byte[] partTransformFlags;
	private int flags;
	private int[][] palettes;
	private byte[] packedSheet;
	private int paletteCount;
	private int paletteSize;
	private int currentPalette;
	private boolean hasTransparency;
	private short compressionMode;
	private int bitMask;
	private int bitShift;
	private byte[] pixelData;
	private int[] pixelOffsets;
	Image[][] frameImages;
	// Set on the player sheets once their palettes are in place.
	boolean cached;
	private static int renderMode = 0;
	private static int boundsMinX;
	private static int boundsMinY;
	private static int boundsMaxX;
	private static int boundsMaxY;
	private static int yoCharIndex = 150;
	private static int firstCyrCharIndex = 151;

	final void copyAlphaChannels(byte[] data, int pos, int sourceIndex) {
		load(data, 0);

		for (int paletteIndex = 0; paletteIndex < paletteCount
				&& sourceIndex >= 0; paletteIndex++) {
			if (sourceIndex != paletteIndex) {
				for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
					if (palettes[paletteIndex][colorIndex] != 0xFF00FF) {
						palettes[paletteIndex][colorIndex] &= 0xFFFFFF;
						palettes[paletteIndex][colorIndex] |= (palettes[sourceIndex][colorIndex] & 255) << 24;
					}
				}
			}
		}
	}

	final void load(byte[] data, int pos) {
		try {
			System.gc();
			short version;
			if ((version = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) != 991) {
				System.out
						.println("ASSERTION FAILED: Invalid BSprite version!");
			}

			flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
					+ ((data[pos++] & 255) << 16)
					+ ((data[pos++] & 255) << 24);
			frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (frameCount > 0) {
				if ((flags & 0x22) != 0) {
					regionX = new short[frameCount];
					regionY = new short[frameCount];
				}

				moduleW = new short[frameCount];
				moduleH = new short[frameCount];
				moduleType = new byte[frameCount];
				moduleColor = new int[frameCount];

				for (int moduleIndex = 0; moduleIndex < frameCount; moduleIndex++) {
					if ((data[pos] & 255) == 255) {
						pos++;
						moduleType[moduleIndex] = 1;
						moduleColor[moduleIndex] = (data[pos] & 255)
								+ ((data[pos + 1] & 255) << 8)
								+ ((data[pos + 2] & 255) << 16)
								+ ((data[pos + 3] & 255) << 24);
						pos += 4;
					} else if ((data[pos] & 255) == 254) {
						pos++;
						moduleType[moduleIndex] = 2;
						moduleColor[moduleIndex] = (data[pos] & 255)
								+ ((data[pos + 1] & 255) << 8)
								+ ((data[pos + 2] & 255) << 16)
								+ ((data[pos + 3] & 255) << 24);
						pos += 4;
					} else {
						moduleType[moduleIndex] = 0;
					}

					if ((flags & 0x20) != 0) {
						regionX[moduleIndex] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						regionY[moduleIndex] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					}

					if ((flags & 0x20) != 0) {
						moduleW[moduleIndex] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						moduleH[moduleIndex] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					} else {
						moduleW[moduleIndex] = data[pos++];
						moduleH[moduleIndex] = data[pos++];
					}
				}
			}

			int partCount;
			if ((partCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
				partModuleIds = new byte[partCount];
				partOffsetX = new short[partCount];
				partOffsetY = new short[partCount];
				partFlags = new byte[partCount];
				if ((flags & 16384) != 0) {
					partExtra = new byte[partCount];
				}

				for (int partIndex = 0; partIndex < partCount; partIndex++) {
					partModuleIds[partIndex] = data[pos++];
					if ((flags & 1024) != 0) {
						partOffsetX[partIndex] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						partOffsetY[partIndex] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					} else {
						partOffsetX[partIndex] = data[pos++];
						partOffsetY[partIndex] = data[pos++];
					}

					if ((flags & 16384) != 0) {
						partExtra[partIndex] = data[pos++];
					}

					partFlags[partIndex] = data[pos++];
				}
			}

			int frameModuleTotal;
			if ((frameModuleTotal = (data[pos++] & 255)
					+ ((data[pos++] & 255) << 8)) > 0) {
				frameModuleCount = new short[frameModuleTotal];
				frameModuleStart = new short[frameModuleTotal];

				for (int index = 0; index < frameModuleTotal; index++) {
					frameModuleCount[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					frameModuleStart[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}

				int transformSize = frameModuleTotal << 2;
				frameTransforms = new byte[transformSize];

				for (int byteIndex = 0; byteIndex < transformSize; byteIndex++) {
					frameTransforms[byteIndex] = data[pos++];
				}
			}

			int moduleTotal;
			if ((moduleTotal = (data[pos++] & 255)
					+ ((data[pos++] & 255) << 8)) > 0) {
				frameModuleIds = new byte[moduleTotal];
				frameAux = new byte[moduleTotal];
				anchorX = new short[moduleTotal];
				anchorY = new short[moduleTotal];
				partTransformFlags = new byte[moduleTotal];

				for (int index = 0; index < moduleTotal; index++) {
					frameModuleIds[index] = data[pos++];
					frameAux[index] = data[pos++];
					if ((flags & 262144) != 0) {
						anchorX[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						anchorY[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					} else {
						anchorX[index] = data[pos++];
						anchorY[index] = data[pos++];
					}

					partTransformFlags[index] = data[pos++];
				}
			}

			int frameNumTotal;
			if ((frameNumTotal = (data[pos++] & 255)
					+ ((data[pos++] & 255) << 8)) > 0) {
				frameNumParts = new short[frameNumTotal];
				frameStartIndex = new short[frameNumTotal];

				for (int index = 0; index < frameNumTotal; index++) {
					if ((flags & 524288) != 0) {
						frameNumParts[index] = (short) data[pos++];
					} else {
						frameNumParts[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
					}

					frameStartIndex[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}
			}

			if ((flags & 16777216) != 0) {
				short paletteFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				paletteCount = data[pos++] & 255;
				paletteSize = data[pos++] & 255;
				if (paletteSize == 0) {
					paletteSize = 256;
				}

				palettes = new int[48][];

				for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++) {
					palettes[paletteIndex] = new int[paletteSize];
					if (paletteFormat == -30584) {
						for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
							int c0;
							int c1;
							int c2;
							int c3;
							if ((((c3 = (c2 = (c1 = (c0 = data[pos++] & 255) + ((data[pos++] & 255) << 8)) + ((data[pos++] & 255) << 16)) + ((data[pos++] & 255) << 24))) & -16777216) != -16777216) {
								hasTransparency = true;
							}

							palettes[paletteIndex][colorIndex] = c3;
						}
					}
				}

				compressionMode = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				if (compressionMode == 25840) {
					int bits = paletteSize - 1;
					bitMask = 1;
					bitShift = 0;
					while (bits != 0) {
						bits >>= 1;
						bitMask <<= 1;
						bitShift++;
					}

					bitMask--;
				}

				if (frameCount > 0) {
					pixelOffsets = new int[frameCount];
					int total = 0;
					int scan = pos;

					for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
						int size = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
						pixelOffsets[frameIndex] = total;
						scan += size;
						total += size;
					}

					pixelData = new byte[total];

					for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
						int size = (data[pos++] & 255)
								+ ((data[pos++] & 255) << 8);
						System.arraycopy(data, pos, pixelData,
								pixelOffsets[frameIndex], size);
						pos += size;
					}
				}
			}

			if ((flags & 536870912) != 0) {
				int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
				pixelData = new byte[length];
				System.arraycopy(data, pos, pixelData, 0, length);
				int tail = pos + length;
				paletteCount = data[tail++] & 255;
				paletteSize = data[tail++] & 255;
				if (paletteSize == 0) {
					paletteSize = 256;
				}

				int entrySize = paletteSize * 3 + 4 + paletteSize + 4;
				packedSheet = new byte[paletteCount * entrySize];
				System.arraycopy(data, tail, packedSheet, 0, paletteCount
						* entrySize);
			}

			System.gc();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append(ex)
					.append(" ASprite.Load()").toString());
			ex.printStackTrace();
		}

	}

	final void buildFrameImages(int moduleIndex, int firstFrame, int lastFrame,
			int sourceFrame) {
		int fromFrame = sourceFrame;
		int toFrame = lastFrame;
		int startFrame = firstFrame;
		int targetPalette = moduleIndex;
		if (frameCount != 0) {
			if (toFrame == -1) {
				toFrame = this.frameCount - 1;
			}

			if (this.frameImages == null) {
				this.frameImages = new Image[this.paletteCount][];
			}

			if ((this.flags & 16777216) != 0) {
				if (this.frameImages[targetPalette] == null) {
					this.frameImages[targetPalette] = new Image[this.frameCount];
				}

				if (fromFrame >= 0) {
					for (int i = startFrame; i <= toFrame; i++) {
						this.frameImages[targetPalette][i] = this.frameImages[fromFrame][i];
					}
				} else {
					int savedPalette = this.currentPalette;
					this.currentPalette = targetPalette;
					System.gc();

					for (int i = startFrame; i <= toFrame; i++) {
						if (this.moduleType == null || this.moduleType[i] == 0) {
							int w = this.moduleW[i] & 255;
							int h = this.moduleH[i] & 255;
							int[] pixels;
							if (w > 0 && h > 0
									&& (pixels = this.decodePixels(i)) != null) {
								boolean hasAlpha = false;
								int count = w * h;

								for (int p = 0; p < count; p++) {
									if ((pixels[p] & -16777216) != -16777216) {
										hasAlpha = true;
										break;
									}
								}

								this.frameImages[targetPalette][i] = Image
										.createRGBImage(pixels, w, h, hasAlpha);
							}
						}
					}

					System.gc();
					this.currentPalette = savedPalette;
				}
			}

			if ((this.flags & 536870912) != 0) {
				try {
					if (this.frameImages[targetPalette] == null) {
						this.frameImages[targetPalette] = new Image[1];
					}

					int entryHeader = this.paletteSize * 3 + 4;
					int entryTail = this.paletteSize + 4;
					System.arraycopy(this.packedSheet, targetPalette
							* (entryHeader + entryTail), this.pixelData, 41,
							entryHeader);
					System.arraycopy(this.packedSheet, targetPalette
							* (entryHeader + entryTail)
							+ entryHeader, this.pixelData, entryHeader + 41 + 8,
							entryTail);
					this.frameImages[targetPalette][0] = Image
							.createImage(this.pixelData, 0,
									this.pixelData.length);
				} catch (Exception ex) {
				}
			}

			System.gc();
		}
	}

	final int getPartIndex(int frame, int part) {
		return frameAux[frameStartIndex[frame] + part] & 255;
	}

	final int getFrameTotal(int frame) {
		int total = 0;

		for (int part = 0; part < (frameNumParts[frame] & 255); part++) {
			total += getPartIndex(frame, part);
		}

		return total;
	}

	final int findPartAt(int frame, int offset) {
		int part = 0;

		for (int start = 0; part < (frameNumParts[frame] & 255); part++) {
			if (offset >= start && offset < start + getPartIndex(frame, part)) {
				break;
			}

			start += getPartIndex(frame, part);
		}

		return part;
	}

	final int getPartCount(int frame) {
		return frameNumParts[frame] & 0xFFFF;
	}

	final int getMaxX(int frame) {
		computeBounds(bounds, frame, 0, 0, 0);
		return bounds[2];
	}

	final int getMaxY(int frame) {
		computeBounds(bounds, frame, 0, 0, 0);
		return bounds[3];
	}

	private void computeBounds(int[] out, int frame, int x, int y, int flags) {
		boundsMinX = 102400;
		boundsMinY = 102400;
		boundsMaxX = -102400;
		boundsMaxY = -102400;
		renderMode = 1;
		drawFrameWithFlags(frame, 0, 0, 0);
		renderMode = 0;
		out[0] = boundsMinX;
		out[1] = boundsMinY;
		out[2] = boundsMaxX;
		out[3] = boundsMaxY;
	}

	final void drawTextAt(Graphics gfx, String text, int x, int y, int align) {
		graphics = gfx;
		layoutText(text, x, y, align, 960);
	}

	final void drawTextDefault(String text, int x, int y, int align) {
		layoutText(text, x, y, align, 960);
	}

	final void drawTextWithAlign(Graphics gfx, String text, int x, int y,
			int align, int width) {
		graphics = gfx;
		layoutText(text, x, y, align, width);
	}

	final void drawPart(Graphics gfx, int frame, int part, int x, int y,
			int flip, int param) {
		graphics = gfx;
		drawPartInternal(frame, part, x, y, flip, param);
	}

	final void drawFrame(Graphics gfx, int frame, int x, int y, int flip,
			int param) {
		graphics = gfx;
		drawFrameModules(frame, x, y, 0, param);
	}

	final void drawFrameDefault(Graphics gfx, int frame, int x, int y, int flip) {
		graphics = gfx;
		drawFrameWithFlags(frame, x, y, 0);
	}

	final void drawFrameTransformed(Graphics gfx, int frame, int x, int y,
			int flip, int param) {
		graphics = gfx;
		drawFrameModules(frame, x, y, flip, param);
	}

	final void drawFrameAt(Graphics gfx, int frame, int part, int x, int y) {
		graphics = gfx;
		drawPartAt(frame, part, x, y, 0);
	}

	final void drawFrameRotated(Graphics gfx, int frame, int part, int x,
			int y, int param) {
		graphics = gfx;
		drawPartAt(frame, part, x, y, 1);
	}

	final void setFrame(int frame) {
		if (frame < 0) {
			return;
		}

		if (frame >= paletteCount) {
			currentPalette = paletteCount - 1;
		} else {
			currentPalette = frame;
		}
	}

	private void drawPartAt(int frame, int part, int x, int y, int flip) {
		drawPartInternal(frame, part, x, y, flip, fadeAlpha);
	}

	private void drawPartInternal(int frame, int part, int x, int y, int flip,
			int param) {
		try {
			int index = frameStartIndex[frame] + part;
			int id = frameModuleIds[index] & 255;
			int px;
			int py;
			if ((flip & 4) != 0) {
				if ((flip & 1) != 0) {
					px = x - anchorX[index];
				} else {
					px = x + anchorX[index];
				}

				if ((flip & 2) != 0) {
					py = y - anchorY[index];
				} else {
					py = y + anchorY[index];
				}
			} else {
				if ((flip & 1) != 0) {
					px = x - anchorX[index];
				} else {
					px = x + anchorX[index];
				}

				if ((flip & 2) != 0) {
					py = y - anchorY[index];
				} else {
					py = y + anchorY[index];
				}
			}

			drawFrameModules(id, px, py, flip
					^ partTransformFlags[index] & 15, param);
		} catch (Exception ex) {
		}

	}

	void drawFrameWithFlags(int frame, int x, int y, int flip) {
		drawFrameModules(frame, x, y, flip, fadeAlpha);
	}

	private void drawFrameModules(int frame, int x, int y, int flip, int param) {
		int count = frameModuleCount[frame] & 0xFFFF;

		for (int moduleIndex = 0; moduleIndex < count; moduleIndex++) {
			drawModule(frame, moduleIndex, x, y, flip, param);
		}

	}

	private void drawModule(int frameIndex, int moduleIndex, int x, int y,
			int flip, int paletteParam) {
		try {
			int partIndex = frameModuleStart[frameIndex] + moduleIndex;
			int flagsVal = partFlags[partIndex] & 255;
			int moduleId = partModuleIds[partIndex] & 255;
			if (flagsVal >= 64 && flagsVal <= 67) {
				moduleId += 256;
			}

			if ((flags & 16384) != 0) {
				currentPalette = partExtra[partIndex] & 255;
			}

			int drawY;
			int drawX;
			if ((flip & 4) != 0) {
				if ((flagsVal & 16) != 0) {
					if ((flip & 1) != 0) {
						drawY = y - partOffsetX[partIndex];
					} else {
						drawY = y + partOffsetX[partIndex];
					}

					if ((flip & 2) != 0) {
						drawX = x - partOffsetY[partIndex];
					} else {
						drawX = x + partOffsetY[partIndex];
					}
				} else {
					if ((flip & 1) != 0) {
						drawY = y - (partOffsetX[partIndex] + (moduleW[moduleId] & 255));
					} else {
						drawY = y + partOffsetX[partIndex];
					}

					if ((flip & 2) != 0) {
						drawX = x
								- (partOffsetY[partIndex] + (moduleH[moduleId] & 255));
					} else {
						drawX = x + partOffsetY[partIndex];
					}
				}
			} else if ((flagsVal & 16) != 0) {
				if ((flip & 1) != 0) {
					drawX = x - partOffsetX[partIndex];
				} else {
					drawX = x + partOffsetX[partIndex];
				}

				if ((flip & 2) != 0) {
					drawY = y - partOffsetY[partIndex];
				} else {
					drawY = y + partOffsetY[partIndex];
				}
			} else {
				if ((flip & 1) != 0) {
					drawX = x - (partOffsetX[partIndex] + (moduleW[moduleId] & 255));
				} else {
					drawX = x + partOffsetX[partIndex];
				}

				if ((flip & 2) != 0) {
					drawY = y
							- (partOffsetY[partIndex] + (moduleH[moduleId] & 255));
				} else {
					drawY = y + partOffsetY[partIndex];
				}
			}

			if ((flagsVal & 16) != 0) {
				// the part references a whole frame instead of a module
				drawFrameModules(moduleId, drawX, drawY, flip
						^ flagsVal & 15, paletteParam);
			} else {
				int paletteArg = paletteParam;
				int transform = flip ^ flagsVal & 15;
				int moduleY = drawY;
				int moduleX = drawX;
				int id = moduleId;

				try {
					int w = this.moduleW[id] & 255;
					int h = this.moduleH[id] & 255;
					if (w > 0 && h > 0) {
						if (renderMode == 1) {
							if (moduleX < boundsMinX) {
								boundsMinX = moduleX;
							}

							if (moduleY < boundsMinY) {
								boundsMinY = moduleY;
							}

							if (moduleX + w > boundsMaxX) {
								boundsMaxX = moduleX + w;
							}

							if (moduleY + h > boundsMaxY) {
								boundsMaxY = moduleY + h;
							}

							return;
						}

						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();
						if (moduleX + w >= clipX && moduleY + h >= clipY
								&& moduleX < clipX + clipWidth
								&& moduleY < clipY + clipHeight) {
							int fade = this.fadeAlpha;
							// upper bits carry a rotation angle, lower bits an alpha value
							int rotation = paletteArg == -1 ? 0
									: (paletteArg & 0x1FFF0000) >> 16;
							this.setFadeAlpha(paletteArg == -1 ? -1
									: paletteArg & 0xFFFF);
							Image image = null;
							if (this.moduleType != null
									&& this.moduleType[id] != 0) {
								graphics.setColor(this.moduleColor[id]);
								int dw = w;
								int dh = h;
								if ((transform & 4) != 0) {
									dw = h;
									dh = w;
								}

								if (this.moduleType[id] == 1) {
									graphics.drawRect(moduleX, moduleY, dw, dh);
								} else if (this.moduleType[id] == 2) {
									GameCanvas.fillRect(graphics,
											this.moduleColor[id], moduleX,
											moduleY, dw, dh, this.fadeAlpha);
								}
							} else {
								if ((this.flags & 536870912) != 0) {
									if (this.frameImages == null
											|| this.frameImages[this.currentPalette] == null) {
										this.buildFrameImages(
												this.currentPalette, 0, 0, 0);
									}

									Image sheet = this.frameImages[this.currentPalette][0];
									switch (renderMode) {
									case 0:
										graphics.drawRegion(
												sheet,
												this.regionX[id] & 255,
												this.regionY[id] & 255,
												w,
												h,
												transformTable[transform & 7],
												moduleX, moduleY, 0);
										return;
									default:
										return;
									}
								}

								if ((this.flags & 16777216) == 0) {
									return;
								}

								if (this.frameImages != null
										&& this.frameImages[this.currentPalette] != null) {
									image = this.frameImages[this.currentPalette][id];
								}

								if (image == null) {
									int[] pixels;
									if ((pixels = this.decodePixels(id)) == null) {
										return;
									}

									if ((transform & 1) != 0) {
										for (int row = 0; row < h; row++) {
											int half = w >> 1;
											for (int col = 0; col < half; col++) {
												int left = row * w + col;
												int right = (row + 1) * w - col - 1;
												int tmp = pixels[left];
												pixels[left] = pixels[right];
												pixels[right] = tmp;
											}
										}
									}

									if ((transform & 2) != 0) {
										int half = h >> 1;
										for (int row = 0; row < half; row++) {
											for (int col = 0; col < w; col++) {
												int top = row * w + col;
												int bottom = (h - row - 1) * w
														+ col;
												int tmp = pixels[top];
												pixels[top] = pixels[bottom];
												pixels[bottom] = tmp;
											}
										}
									}

									if (rotation == 0) {
										Graphics gfx = graphics;
										boolean alpha = this.hasTransparency;
										int alphaValue = this.fadeAlpha;
										if (alphaValue != 0
												&& this.blendAlpha != 0) {
											if (alphaValue <= 100
													&& alphaValue > 0) {
												int alphaBits = alphaValue * 255
														/ 100 << 24;

												for (int i = 0; i < w * h; i++) {
													if ((pixels[i] & 0xFFFFFF) != 0xFF00FF) {
														if (alphaValue < 100
																&& alphaValue > 0
																&& alphaBits >>> 24 == pixels[i] >>> 24) {
															break;
														}

														pixels[i] = alphaBits
																| pixels[i]
																& 0xFFFFFF;
													}
												}
											}

											if (this.blendAlpha > 0
													&& this.blendAlpha < 100) {
												if (scratchPixels.length < w * h) {
													scratchPixels = new int[w * h];
												}

												System.arraycopy(pixels, 0,
														scratchPixels, 0, w * h);

												for (int i = 0; i < w * h; i++) {
													if ((scratchPixels[i] & 0xFFFFFF) != 0xFF00FF) {
														int scaled = (scratchPixels[i] >>> 24)
																* this.blendAlpha
																/ 100 << 24;
														scratchPixels[i] = scaled
																| scratchPixels[i]
																& 0xFFFFFF;
													}
												}

												drawPixels(gfx, scratchPixels,
														0, w, moduleX, moduleY,
														w, h, alpha);
											} else {
												drawPixels(gfx, pixels, 0, w,
														moduleX, moduleY, w, h,
														alpha);
											}
										}
									} else {
										Graphics gfx = graphics;
										int angle = rotation;
										int fy = moduleY << 14;
										int fx = moduleX << 14;
										int[] px = pixels;
										int srcW = this.moduleW[id] & 255;
										int srcH = this.moduleH[id] & 255;
										int rotW = srcW;
										int rotH = srcH;
										int ang = angle;
										int halfW = srcW / 2 << 12;
										int halfH = srcH / 2 << 12;
										int cornerAngle1 = GameCanvas.atan2(halfW,
												halfH);
										int cornerAngle2 = GameCanvas.atan2(
												-halfW, halfH);
										int radius = GameCanvas
												.sqrt(rotW * rotW + rotH * rotH << 10) << 6;
										int ox1 = halfW
												- (int) ((long) radius
														* GameCanvas.cos(cornerAngle1
																- ang) >> 12);
										int oy1 = halfH
												- (int) ((long) radius
														* GameCanvas.sinFixed(cornerAngle1
																- ang) >> 12);
										int cosStep = GameCanvas.cos(1024 - ang);
										int sinStep = GameCanvas.sinFixed(1024 - ang);
										int cosNeg = GameCanvas.cos(-ang);
										int sinNeg = GameCanvas.sinFixed(-ang);
										int ex1 = (int) ((long) radius
												* GameCanvas.cos(cornerAngle1 + ang) >> 12) >> 12;
										int ey1 = (int) ((long) radius
												* GameCanvas.sinFixed(cornerAngle1 + ang) >> 12) >> 12;
										int ex2 = (int) ((long) radius
												* GameCanvas.cos(cornerAngle2 + ang) >> 12) >> 12;
										int ey2 = (int) ((long) radius
												* GameCanvas.sinFixed(cornerAngle2 + ang) >> 12) >> 12;
										int padX = Math.max(Math.abs(ex1),
												Math.abs(ex2)) - rotW / 2;
										int padY = Math.max(Math.abs(ey1),
												Math.abs(ey2)) - rotH / 2;
										int outW = rotW + (padX << 1);
										int startX = ox1 - cosNeg * padX;
										int startY = oy1 - sinNeg * padX;
										int outH = rotH + (padY << 1);
										int rowX = startX - cosStep * padY;
										int rowY = startY - sinStep * padY;
										int stepX = fx >> 2 & 0xFFF;
										int stepY = fy >> 2 & 0xFFF;
										int quadrant;
										if ((quadrant = GameCanvas
												.normalizeAngle(ang)) >= 0
												&& quadrant < 1024) {
											stepX = -stepX;
											stepY = -stepY;
										} else if (quadrant >= 1024
												&& quadrant < 2048) {
											stepX = -stepX;
											stepY = -stepY;
										}

										int baseX = fx >> 14;
										int baseY = fy >> 14;
										if (rotationBuffer == null) {
											rotationBuffer = new int[1024];
										}

										int[] buf = rotationBuffer;
										int clearIdx = (outW << 2) - 1;

										// clear the first four rows, then replicate them downwards
										while (clearIdx > 0) {
											buf[clearIdx--] = 0;
											buf[clearIdx--] = 0;
											buf[clearIdx--] = 0;
											buf[clearIdx--] = 0;
										}

										for (int rr = 4; rr < outH; rr += 4) {
											System.arraycopy(buf, 0, buf,
													rr * outW, outW << 2);
										}

										int outIdx = 0;

										for (int row = 0; row < outH; row++) {
											int sx = rowX + stepX;
											int sy = rowY + stepY;
											int col = 0;

											int tu;
											int tv;
											while (col < outW
													&& ((tu = sx >> 12) < 0
															|| tu >= srcW - 1
															|| (tv = sy >> 12) < 0 || tv >= srcH - 1)) {
												sx += cosNeg;
												sy += sinNeg;
												col++;
											}

											int rowBase = row * outW + col;

											int iu;
											int iv;
											while (col < outW
													&& (iu = sx >> 12) >= 0
													&& iu < srcW - 1
													&& (iv = sy >> 12) >= 0
													&& iv < srcH - 1) {
												int p00 = iv * srcW + iu;
												int c00 = px[p00];
												int c01 = px[p00 + 1];
												int c10 = px[p00 + srcW];
												int c11 = px[p00 + srcW + 1];
												int fu = (sx & 0xFFF) >> 4;
												int fv = (sy & 0xFFF) >> 4;
												int gu = 255 - fu;
												int gv = 255 - fv;
												int mixed;
												// bilinear blend of the four neighbouring pixels
												buf[rowBase++] = (mixed = ((c11 >>> 24)
														* fu + (c10 >>> 24)
														* gu)
														* fv
														+ ((c01 >>> 24) * fu + (c00 >>> 24)
																* gu) * gv << 8 & ~0xFFFFFF)
														| ((c11 >> 16 & 0xFF) * fu + (c10 >> 16 & 0xFF)
																* gu)
																* fv
																+ ((c01 >> 16 & 0xFF) * fu + (c00 >> 16 & 0xFF)
																		* gu)
																* gv & 0xFF0000
														| ((c11 >> 8 & 0xFF) * fu + (c10 >> 8 & 0xFF)
																* gu)
																* fv
																+ ((c01 >> 8 & 0xFF) * fu + (c00 >> 8 & 0xFF)
																		* gu)
																* gv >> 8 & 0xFF00
														| ((c11 & 0xFF) * fu + (c10 & 0xFF)
																* gu)
																* fv
																+ ((c01 & 0xFF) * fu + (c00 & 0xFF)
																		* gu)
																* gv >> 16;
												sx += cosNeg;
												sy += sinNeg;
												col++;
											}

											rowX += cosStep;
											rowY += sinStep;
										}

										GameCanvas.setClipArea(gfx, 0, 0, 240, 320);
										int zeroX = 0;
										int zeroY = 0;
										drawPixels(gfx, buf, 0, outW,
												baseX - padX, baseY - padY,
												outW, outH, true);
									}

									this.setFadeAlpha(fade);
								} else {
									switch (renderMode) {
									case 0:
										if (transform != 0) {
											graphics.drawRegion(image, 0, 0, w,
													h, transformTable[transform
															& 7], moduleX,
													moduleY, 0);
											break;
										}

										graphics.drawImage(image, moduleX,
												moduleY, 0);
									default:
									}

								}
							}
						}
					}
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}

	}

	// scratchPixels decodes modules and is never null; rotationBuffer holds rotated drawing and is
	// made on demand. A loading pass runs freeSharedBuffers and allocSharedBuffers first and
	// prepareSharedBuffers last.
	static void freeSharedBuffers() {
		rotationBuffer = null;
	}

	static void allocSharedBuffers() {
		ensureScratchBuffer(6144);
	}

	// Makes the rotation buffer ahead, so the first rotated draw after loading does not.
	static void prepareSharedBuffers() {
		if (rotationBuffer == null) {
			rotationBuffer = new int[1024];
		}
	}

	public static void ensureScratchBuffer(int unused) {
		if (scratchPixels == null || scratchPixels.length != 6144) {
			scratchPixels = null;
			scratchPixels = new int[6144];
			GameCanvas.resetBuffers();
		}
	}

	final void setBlendAlpha(int alpha) {
		if (alpha > 100) {
			alpha = 100;
		}

		blendAlpha = alpha;
	}

	final void setFadeAlpha(int alpha) {
		if (alpha > 100) {
			alpha = 100;
		}

		fadeAlpha = alpha;
	}

	static void drawPixels(Graphics gfx, int[] pixels, int offset, int stride,
			int x, int y, int w, int h, boolean alpha) {
		int clipW = 240;
		int clipH = 320;
		if (BattleScreen.courtImage != null
				&& gfx == BattleScreen.frameGraphics) {
			clipW = BattleScreen.courtImage.getWidth();
			clipH = BattleScreen.courtImage.getHeight();
		}

		if (x + w >= clipW) {
			if ((w = clipW - x) <= 0) {
				return;
			}
		} else if (x < 0) {
			w += x;
			offset -= x;
			x = 0;
		}

		if (y + h >= clipH) {
			if ((h = clipH - y) <= 0) {
				return;
			}
		} else if (y < 0) {
			h += y;
			offset -= y * stride;
			y = 0;
		}

		if (h > 0 && w > 0) {
			if (offset == 0 || stride == w) {
				gfx.drawRGB(pixels, offset, stride, x, y, w, h, alpha);
			} else {
				int needed;
				if ((needed = stride * h) + offset >= pixels.length) {
					int[] padded = new int[needed + stride];
					System.arraycopy(pixels, offset, padded, 0, pixels.length
							- offset);
					gfx.drawRGB(padded, 0, stride, x, y, w, h, alpha);
				} else {
					gfx.drawRGB(pixels, offset, stride, x, y, w, h, alpha);
				}
			}
		}

	}

	private int[] decodePixels(int moduleId) {
		if (pixelData != null && pixelOffsets != null) {
			int w = moduleW[moduleId] & 255;
			int h = moduleH[moduleId] & 255;
			if (w * h > scratchPixels.length) {
				System.out
						.println(new StringBuffer()
								.append("ASSERTION FAILED: ERROR: sizeX x sizeY > temp.length (moduleid ")
								.append(moduleId).append(" ").append(w).append(
										" x ").append(h).append(" = ").append(
										w * h).append(" > ").append(
										scratchPixels.length).append(") !!!")
								.toString());
			}

			byte[] data = pixelData;
			int srcPos = pixelOffsets[moduleId];
			int outPos = 0;
			int total = w * h;
			int[] out = scratchPixels;
			if (total > scratchPixels.length) {
				out = new int[total + 8];
			}

			int[] pal;
			if ((pal = palettes[currentPalette]) == null) {
				return null;
			}

			int count;
			if (compressionMode == 25840) {
				while (outPos < total) {
					int code = data[srcPos++] & 255;
					int color = pal[code & bitMask];
					count = code >> bitShift;

					int c;
					for (; count >= 0; out[outPos++] = color) {
						c = count;
						count = c - 1;
					}
				}
			} else if (compressionMode == 10225) {
				runA: while (outPos < total) {
					int run;
					if ((run = data[srcPos++] & 255) > 127) {
						int color = pal[data[srcPos++] & 255];
						run -= 128;

						while (true) {
							int c = run;
							run = c - 1;
							if (c <= 0) {
								continue runA;
							}

							out[outPos++] = color;
						}
					}

					out[outPos++] = pal[run];
				}
			} else if (compressionMode == 22258) {
				runB: while (outPos < total) {
					int run;
					if ((run = data[srcPos++] & 255) > 127) {
						run -= 128;

						while (true) {
							int c = run;
							run = c - 1;
							if (c <= 0) {
								continue runB;
							}

							out[outPos++] = pal[data[srcPos++] & 255];
						}
					}

					int color = pal[data[srcPos++] & 255];

					while (true) {
						int c = run;
						run = c - 1;
						if (c <= 0) {
							break;
						}

						out[outPos++] = color;
					}
				}
			} else if (compressionMode == 5632) {
				while (outPos < total) {
					out[outPos++] = pal[data[srcPos] >> 4 & 15];
					out[outPos++] = pal[data[srcPos] & 15];
					srcPos++;
				}
			} else if (compressionMode == 1024) {
				while (outPos < total) {
					out[outPos++] = pal[data[srcPos] >> 6 & 3];
					out[outPos++] = pal[data[srcPos] >> 4 & 3];
					out[outPos++] = pal[data[srcPos] >> 2 & 3];
					out[outPos++] = pal[data[srcPos] & 3];
					srcPos++;
				}
			} else if (compressionMode == 512) {
				while (outPos < total) {
					out[outPos++] = pal[data[srcPos] >> 7 & 1];
					out[outPos++] = pal[data[srcPos] >> 6 & 1];
					out[outPos++] = pal[data[srcPos] >> 5 & 1];
					out[outPos++] = pal[data[srcPos] >> 4 & 1];
					out[outPos++] = pal[data[srcPos] >> 3 & 1];
					out[outPos++] = pal[data[srcPos] >> 2 & 1];
					out[outPos++] = pal[data[srcPos] >> 1 & 1];
					out[outPos++] = pal[data[srcPos] & 1];
					srcPos++;
				}
			} else if (compressionMode == 22018) {
				while (outPos < total) {
					out[outPos++] = pal[data[srcPos++] & 255];
				}
			}

			return out;
		} else {
			return null;
		}
	}

	final int getLetterSpacing() {
		return letterSpacing;
	}

	// the glyph height that layoutText and measureText step lines by, without the line gap
	final int getLineHeight() {
		return moduleH[0] & 255;
	}

	final void setLetterSpacing(int spacing) {
		letterSpacing = spacing;
	}

	final void computeLetterSpacing() {
		letterSpacing = (moduleH[0] & 255) >> 1;
	}

	private int getCharWidth(int index) {
		int module = partModuleIds[this.frameModuleStart[0] + index] & 255;
		return this.moduleW[module] & 255;
	}

	private void layoutText(String text, int x, int y, int align, int maxWidth) {
		if (null == text) {
			return;
		}

		int length;
		try {
			if ((length = text.length()) <= 0) {
				return;
			}

			textActive = true;
			int lineStart = 0;
			int lineEnd = 0;
			int cursorX = 0;
			int cursorY = y;
			int lineMaxWidth = 0;
			int blockHeight = 0;
			int lineHeight = align >> 16 & 255;
			int savedLetterSpacing = letterSpacing;
			int fontHeight = moduleH[0] & 255;
			if (lineHeight >= fontHeight) {
				letterSpacing = lineHeight - fontHeight;
			}

			int defaultColor;
			int colorAlign = defaultColor = align & 15;
			int hAlign = align & 240;
			int vAlign;
			// with vertical alignment a first pass only measures the text
			int wrapOff = (vAlign = align & 3840) == 0 ? 1 : 0;
			lineCount = 0;
			lineOffsets[lineCount << 1] = 0;
			int inRun = 1;
			int inBracket = 0;
			int bracketStart = 0;

			while (lineStart < length) {
				int lineW = 0;
				int breakPos = lineEnd + 1;
				int breakW = 0;

				while (lineEnd < length) {
					char ch = text.charAt(lineEnd);
					if (('^' == ch | '\n' == ch)) {
						lineEnd++;
						break;
					}

					int charIndex;
					int cw;
					if (ch == '[') {
						bracketStart = lineEnd;
						lineEnd++;
						inRun = 0;
						continue;
					}

					if (ch == ']') {
						lineEnd++;
						inRun = 1;
						bracketStart = 0;
						inBracket = 0;
						continue;
					}

					if ('|' == ch) {
						lineEnd += 2;
						continue;
					}

					if (' ' <= ch) {
						charIndex = mapChar(ch);
					} else {
						if ('\u0001' == ch) {
							lineEnd++;
							continue;
						}

						if ('\u0002' != ch) {
							lineEnd++;
							continue;
						}

						lineEnd++;
						charIndex = text.charAt(lineEnd);
					}

					cw = getCharWidth(charIndex);
					lineW += cw + partOffsetX[0];
					if (inRun == 0) {
						inBracket += cw;
					}

					if (lineW <= maxWidth) {
						if (' ' == ch) {
							char next = 0;
							if (lineEnd + 1 < length) {
								next = text.charAt(lineEnd + 1);
							}

							if (next != '!' && next != ':' && inRun != 0) {
								breakPos = lineEnd;
								breakW = lineW - 5;
							}
						} else if (('.' == ch || '!' == ch || ':' == ch)
								&& inRun != 0) {
							breakPos = lineEnd;
							breakW = lineW;
						}

						lineEnd++;
					} else {
						if (inRun == 0) {
							lineEnd = bracketStart;
							lineW -= inBracket;
							bracketStart = 0;
							inBracket = 0;
							inRun = 1;
						}

						if (' ' == ch) {
							char next = 0;
							if (lineEnd + 1 < length) {
								next = text.charAt(lineEnd + 1);
							}

							if (next != '!' && next != ':' && inRun != 0) {
								breakPos = lineEnd;
								breakW = lineW - getCharWidth(charIndex);
							}

							lineEnd++;
						}

						if (breakW > 0) {
							lineW = breakW;
							lineEnd = breakPos + 1;
						}
						break;
					}
				}

				if (textVisible && wrapOff != 0) {
					if (hAlign == 32) {
						cursorX = x - lineW;
					} else if (hAlign == 16) {
						cursorX = x - (lineW >> 1);
					} else if (hAlign == 0) {
						cursorX = x;
					}

					for (int k = lineStart; k < lineEnd; k++) {
						char ch = text.charAt(k);
						int charIndex;
						if ('|' == ch) {
							colorAlign = text.charAt(k + 1) - 48;
							k++;
						} else {
							if (ch != '[' && ch != ']') {
								if ('^' == ch || '\n' == ch) {
									lineEnd = k + 1;
									break;
								}

								if (ch >= ' ') {
									charIndex = mapChar(ch);
								} else {
									if ('\u0001' == ch) {
										k++;
										int mode = text.charAt(k) & 255;
										if (255 == mode) {
											colorAlign = defaultColor;
											continue;
										}

										if (mode < paletteCount) {
											colorAlign = mode;
										}
										continue;
									}

									if ('\u0002' != ch) {
										continue;
									}

									k++;
									charIndex = text.charAt(k) & 255;
								}

								setFrame(colorAlign);
								drawModule(0, charIndex, cursorX, cursorY, 0,
										fadeAlpha);
								setFrame(defaultColor);
								cursorX += getCharWidth(charIndex)
										+ partOffsetX[0];
							}
						}
					}
				}

				lineStart = lineEnd;
				cursorY += fontHeight + letterSpacing;
				lineOffsets[(lineCount << 1) + 1] = (short) lineStart;
				lineCount++;
				lineOffsets[lineCount << 1] = (short) lineStart;
				blockHeight += fontHeight + letterSpacing;
				lineMaxWidth = lineMaxWidth < lineW ? lineW : lineMaxWidth;
				if (lineStart >= length) {
					blockHeight -= letterSpacing;
				}

				if (wrapOff == 0 && lineStart >= length) {
					if (vAlign == 256) {
						cursorY = y - (blockHeight >> 1);
					} else if (vAlign == 512) {
						cursorY = y - blockHeight;
					}

					lineMaxWidth = 0;
					blockHeight = 0;
					lineStart = 0;
					lineEnd = 0;
					wrapOff = 1;
				}
			}

			lineOffsets[(lineCount << 1) + 1] = (short) lineStart;
			textHeight = blockHeight;
			textWidth = lineMaxWidth;
			letterSpacing = savedLetterSpacing;
		} catch (Exception ex) {
		}

	}

	// lays text out in lines of at most width pixels without drawing it; lineCount and
	// lineOffsets hold the lines
	final void wrapText(String text, int width) {
		textVisible = false;
		layoutText(text, 0, 0, 0, width);
		textVisible = true;
	}

	final void measureText(String text) {
		textWidth = 0;
		textHeight = moduleH[0] & 255;
		int total = 0;
		int from = startIndex >= 0 ? startIndex : 0;
		int to = endIndex >= 0 ? endIndex : text.length();

		for (int i = from; i < to; i++) {
			char ch;
			if ((ch = text.charAt(i)) == '^') {
				i++;
			} else {
				int charIndex;
				if (ch >= ' ') {
					charIndex = mapChar(ch);
				} else {
					if (ch == '\n') {
						if (total > textWidth) {
							textWidth = total;
						}

						total = 0;
						textHeight += letterSpacing + (moduleH[0] & 255);
						continue;
					}

					if (ch == '\u0001') {
						i++;
						continue;
					}

					if (ch != '\u0002') {
						continue;
					}

					i++;
					charIndex = text.charAt(i);
				}

				total += getCharWidth(charIndex) - partOffsetX[charIndex]
						+ partOffsetX[0];
			}
		}

		if (total > textWidth) {
			textWidth = total;
		}

		if (textWidth > 0) {
			textWidth -= partOffsetX[0];
		}

	}

	final int getTextWidth(String text) {
		textWidth = 0;
		int total = 0;
		int from = startIndex >= 0 ? startIndex : 0;
		int to = endIndex >= 0 ? endIndex : text.length();

		for (int i = from; i < to; i++) {
			char ch;
			if ((ch = text.charAt(i)) == '|') {
				i++;
			} else {
				int charIndex;
				if (ch >= ' ') {
					charIndex = mapChar(ch);
				} else {
					if (ch == '\u0001') {
						i++;
						continue;
					}

					if (ch != '\u0002') {
						continue;
					}

					i++;
					charIndex = text.charAt(i);
				}

				total += getCharWidth(charIndex) - partOffsetX[charIndex]
						+ partOffsetX[0];
			}
		}

		if (total > textWidth) {
			textWidth = total;
		}

		if (textWidth > 0) {
			textWidth -= partOffsetX[0];
		}

		return textWidth;
	}

	public final void drawTextStyled(Graphics gfx, String text, int x, int y,
			int align, int width) {
		drawTextWithAlign(gfx, text, x, y, align, width);
	}

	public final void drawTextDefaultColor(Graphics gfx, String text, int x,
			int y, int align) {
		drawTextStyled(gfx, text, x, y, align, 960);
	}

	public final void setPaletteCount(int count) {
		if (count > paletteCount) {
			for (int i = 0; i < count - paletteCount; i++) {
				palettes[paletteCount + i] = new int[palettes[0].length];
			}
		} else if (count < paletteCount) {
			for (int i = 0; i < paletteCount - count; i++) {
				palettes[paletteCount - i] = null;
			}
		}

		paletteCount = count;
	}

	public final void setPalette(int[] colors, int index, int[] extraColors) {
		if (index == -1) {
			index = currentPalette;
		}

		int min = Math.min(palettes[index].length, colors.length);

		for (int i = 0; i < min; i++) {
			palettes[index][i] = colors[i];
		}

		if (frameImages != null && frameImages[index] != null) {
			for (int i = 0; i < frameCount; i++) {
				frameImages[index][i] = null;
			}
		}

		if (pendingIndex != -1) {
			int saved = pendingIndex;
			int zero = 0;
			pendingIndex = -1;
			int restored = saved;
			SpriteSheet self1 = this;
			pendingIndex = restored;
		}

	}

	public final int[] getPalette(int index) {
		if (index == -1) {
			index = currentPalette;
		}

		return palettes[index];
	}

	final void setFrameIfValid(int frame) {
		if (frame < paletteCount) {
			currentPalette = frame;
		}

	}

	final int getCurrentFrame() {
		return currentPalette;
	}

	public final void release() {
		palettes = null;
		pixelData = null;
		this.pixelOffsets = null;
		System.gc();
	}

	private int mapChar(int ch) {
		int mapped = ch;
		if (GameCanvas.language == 10) {
			if (ch == 1025 || ch == 1105) {
				mapped = yoCharIndex;
			}

			if (ch >= 1040 && ch <= 1103) {
				mapped = firstCyrCharIndex + (ch - 1040);
			}
		}

		switch (ch) {
		case 160:
			mapped = 32;
			break;
		case 161:
			mapped = 132;
			break;
		case 169:
			mapped = 129;
			break;
		case 176:
			mapped = 186;
			break;
		case 260:
			mapped = 153;
			break;
		case 261:
			mapped = 164;
			break;
		case 262:
			mapped = 156;
			break;
		case 263:
			mapped = 167;
			break;
		case 268:
		case 269:
			mapped = 172;
			break;
		case 270:
		case 271:
			mapped = 173;
			break;
		case 277:
		case 282:
		case 283:
			mapped = 174;
			break;
		case 280:
			mapped = 154;
			break;
		case 281:
			mapped = 165;
			break;
		case 286:
			mapped = 150;
			break;
		case 287:
			mapped = 161;
			break;
		case 304:
			mapped = 152;
			break;
		case 305:
			mapped = 73;
			break;
		case 321:
			mapped = 159;
			break;
		case 322:
			mapped = 170;
			break;
		case 323:
			mapped = 160;
			break;
		case 324:
			mapped = 171;
			break;
		case 327:
		case 328:
			mapped = 175;
			break;
		case 344:
		case 345:
			mapped = 176;
			break;
		case 346:
			mapped = 155;
			break;
		case 347:
			mapped = 166;
			break;
		case 350:
			mapped = 151;
			break;
		case 351:
			mapped = 162;
			break;
		case 352:
		case 353:
			mapped = 177;
			break;
		case 356:
		case 357:
			mapped = 178;
			break;
		case 366:
		case 367:
			mapped = 179;
			break;
		case 377:
			mapped = 157;
			break;
		case 378:
			mapped = 168;
			break;
		case 379:
			mapped = 158;
			break;
		case 380:
			mapped = 169;
			break;
		case 381:
		case 382:
			mapped = 180;
		}

		if (GameCanvas.language == 9) {
			if (ch == 105) {
				mapped = 152;
			}

			if (ch == 73) {
				mapped = 73;
			}
		}

		if (mapped >= 256) {
			mapped = 0;
		}

		return charMap[mapped] & 255;
	}
}
