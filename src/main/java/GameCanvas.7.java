/*
 * Draws one frame of a pseudo-3D road scene into the shared static Graphics screenGraphics.
 * drawScene first projects six road slices ahead of the camera into per-row tables, then reuses
 * them in later passes. Those passes draw the background and ground, the road surface and verges
 * from near to far, and the roadside shapes, walls and cars from far to near. When debugMode is
 * set they also draw weather particles, speed streaks and a timed-mode bonus banner. All state
 * lives in static fields, so the projection pass must run before any pass that reads its tables.
 * dialogIndex and aiOffsets[6] carry the previous frame's road top and clip width into the next
 * frame's background step.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Builds the frame in fixed passes that share the per-row tables. Scales are 12-bit fixed point:
   * a world x maps to screen x as 64 + (x * scale >> 12), and a height to screen y as horizonY -
   * (y * scale >> 12).
   */
  private static void drawScene() {
    int projX = 0;
    int projZ = 0;
    int projY = 0;
    int roadSegment = currentSegment;
    int angle = bulletSpeed;
    // Pitch of the camera's segment relative to baseHeight; it is updated per row as segments
    // advance.
    int pitch = rotationsY[roadSegment] - baseHeight;
    int worldX = -cameraX;
    int worldZ = -cameraZ;
    int cameraHeight = -bulletX;
    // Lifts the eye by the player's altitude weighted by the player segment's pitch term (product
    // >> 12 keeps 12-bit fixed point).
    int lift = player.altitude * StringTable.sin(512 - (rotationsY[player.segment] - baseHeight)) >> 12;
    if (player.segment != currentSegment) {
      // When the camera segment differs from the player's, a fixed 1024-unit lift at the camera
      // segment's pitch is added; << 10 >> 12 is that term times 1024 / 4096.
      lift += StringTable.sin(512 - (rotationsY[currentSegment] - baseHeight)) << 10 >> 12;
    }
    int worldY = cameraHeight - (lift + heightOffset);
    int roadWidth = lateralOffset << 1;

    // Project the six road slices ahead of the camera
    int row;
    // Each row stores its start point and step vector, then advances 1024 units along the road
    // (step << 10 >> 12 is step / 4 with steps on a 4096 scale).
    for (row = 0; row < 6; row++) {
      // Object counts and dirty flags for every row restart at zero before objects are gathered
      // for this frame.
      cellCounts2[row] = 0;
      cellDirty[row] = 0;
      int stepX = -StringTable.sin(512 - angle);
      aiLapTimes[row] = angle;
      int stepZ = StringTable.sin(angle) * StringTable.sin(pitch) >> 12;
      int stepY = StringTable.sin(512 - pitch);
      cellCounts[row] = roadSegment;
      distanceTable[row] = worldX;
      levelHeights[row] = worldZ;
      gearTable[row] = worldY;
      pickupStates[row] = stepX;
      cosValues[row] = stepZ;
      pickupFlags[row] = stepY;
      // The near point is taken at the left road edge, so all stored screen x values are left
      // edges rather than centres.
      int nearX = worldX - lateralOffset;
      int nearZ = worldZ;
      int nearY = worldY;
      worldX += stepX << 10 >> 12;
      worldZ += stepZ << 10 >> 12;
      worldY += stepY << 10 >> 12;
      projX = worldX - lateralOffset;
      projZ = worldZ;
      projY = worldY;
      // Rows default to invisible; only a row whose far end lies at z >= 500 gets a screen width
      // and scale.
      checkpointC[row] = 0;
      aiSpeeds[row] = 0;
      if (projZ >= 500) {
        // clip the near end of the slice against the near plane
        if (nearZ < 500) {
          // Clips the near end to z = 500 by linear interpolation: with nearZ 300, projZ 1300,
          // nearX 0, projX 1000, the new nearX is 1000 * 200 / 1000 = 200.
          nearX = (projX - nearX) * (500 - nearZ) / (projZ - nearZ) + nearX;
          nearY = (projY - nearY) * (500 - nearZ) / (projZ - nearZ) + nearY;
          nearZ = 500;
        }
        // Perspective scale cameraY2 / z in 12-bit fixed point; doubling z halves the scale.
        int scale = (cameraY2 << 12) / nearZ;
        int screenY = horizonY - (nearY * scale >> 12);
        int screenX = 64 + (nearX * scale >> 12);
        int screenWidth = roadWidth * scale >> 12;
        // Rounds screen y up to an even line to match the road drawer's two-line stepping: 57
        // becomes 58 and 58 stays 58.
        int evenY = screenY + 1 & ~1;
        // A width below 22 is widened to 22 around the same centre (width 10 moves x left by 6).
        // This also keeps (width - 22) >> 3, the strip image index, from going negative.
        if (screenWidth < 22) {
          screenX += screenWidth - 22 >> 1;
          screenWidth = 22;
        } else if (screenWidth > 422) {
          int excess = screenWidth - 422;
          screenX += (excess >> 1) + excess * cameraX / (lateralOffset << 1);
          screenWidth = 422;
        }
        checkpointA[row] = screenX;
        checkpointB[row] = evenY;
        checkpointC[row] = screenWidth;
        aiSpeeds[row] = scale;
      }
      roadSegment++;
      // Segment indices wrap at entryCount2, so the track is treated as a closed loop.
      if (roadSegment >= entryCount2) {
        roadSegment = 0;
      }
      // The next row's heading is the current one plus the next segment's curve delta, so curves
      // accumulate along the six slices.
      angle += curveDeltas[roadSegment];
      pitch = rotationsY[roadSegment] - baseHeight;
    }
    // row is now 6: the far end of the last slice becomes entry 6, which the road and wall passes
    // read as strip + 1 for strip 5. It gets no near-plane clip and no 422 cap.
    if (projZ != 0) {
      int scale = (cameraY2 << 12) / projZ;
      int screenY = horizonY - (projY * scale >> 12);
      int screenX = 64 + (projX * scale >> 12);
      int screenWidth = roadWidth * scale >> 12;
      int evenY = screenY + 1 & ~1;
      distanceTable[row] = worldX;
      levelHeights[row] = worldZ;
      gearTable[row] = worldY;
      if (screenWidth < 22) {
        screenX += screenWidth - 22 >> 1;
        screenWidth = 22;
      }
      checkpointA[row] = screenX;
      checkpointB[row] = evenY;
      checkpointC[row] = screenWidth;
      aiSpeeds[row] = scale;
    } else {
      checkpointC[row] = 0;
    }

    // Background and ground below it
    if (aiOffsets[6] > 0 || needsUpdate) {
      int height = backgroundImage3.getHeight();
      int bottom;
      // The image is cut at last frame's road top so it never covers road lines.
      if ((bottom = hudX + height) > dialogIndex) {
        height = dialogIndex - hudX;
        bottom = dialogIndex;
      }
      if (height > 0) {
        // The clip is narrowed to the image band, then restored to the play area from y 25 to 113.
        g.setClip(0, hudX, 128, height);
        g.drawImage(backgroundImage3, 0, hudX, 20);
        g.setClip(0, 25, 128, 88);
      }
      // Any gap between the image bottom and the road top is filled with groundColor.
      if (bottom < dialogIndex) {
        g.setColor(groundColor);
        g.fillRect(0, bottom, 128, dialogIndex - bottom);
      }
    }

    // Road surface, verges and side strips, near to far
    int prevLeftLanes = 0;
    int prevRightLanes = 0;
    int leftEdge = 0;
    int rightEdge = 0;
    int stripStarted = 0;
    int fillLeft = 0;
    int fillRight = 0;
    int stripSegment = currentSegment;
    // Restarts the road top at 113, the bottom of the play area, before drawing upward.
    dialogIndex = 113;
    int topY = 113;
    int clipLeft = 0;
    int clipWidth = 128;
    int clipRight = 128;
    g.setColor(16711680);
    for (int strip = 0; strip < 6; strip++) {
      int leftDone = 0;
      int rightDone = 0;
      // Unprojected rows only advance the segment so later rows stay aligned with cellCounts.
      if (checkpointC[strip] == 0) {
        stripSegment++;
        if (stripSegment >= entryCount2) {
          stripSegment = 0;
        }
      } else {
        // Saves this row's top and clip window before side fills narrow it; the strip drawer and
        // the next frame read these.
        aiPositions[strip] = topY;
        aiDistances[strip] = clipLeft;
        aiOffsets[strip] = clipWidth;
        int x0 = checkpointA[strip];
        int y0 = checkpointB[strip];
        int w0 = checkpointC[strip];
        int x1 = checkpointA[strip + 1];
        int y1 = checkpointB[strip + 1];
        int w1 = checkpointC[strip + 1];
        int leftLanes = indexBits[stripSegment] >> 2 & 3;
        int rightLanes = indexBits[stripSegment] >> 4 & 3;
        int left0;
        int left1;
        int width0;
        int width1;
        // With no lanes removed the full projected span is kept; removed lanes cut whole lane
        // widths from each side.
        if (leftLanes <= 0 && rightLanes <= 0) {
          left0 = x0;
          left1 = x1;
          width0 = w0;
          width1 = w1;
        } else if (leftLanes + rightLanes >= currentDirection) {
          left0 = x0 + (w0 >> 1);
          left1 = x1 + (w1 >> 1);
          width0 = 0;
          width1 = 0;
        } else {
          // Example with currentDirection 4, w0 80, one lane cut on each side: lane0 20, left0 =
          // x0 + 20, width0 = 80 - 40 = 40.
          int lane0 = w0 / currentDirection;
          int lane1 = w1 / currentDirection;
          int cut0 = lane0 * leftLanes;
          int cut1 = lane1 * leftLanes;
          left0 = x0 + cut0;
          width0 = w0 - (cut0 + lane0 * rightLanes);
          left1 = x1 + cut1;
          width1 = w1 - (cut1 + lane1 * rightLanes);
        }
        // A change in lane cuts starts a new run, so side or verge edges are reinitialised.
        if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
          stripStarted = 0;
        }
        prevLeftLanes = leftLanes;
        prevRightLanes = rightLanes;
        byte flags = colorData[stripSegment];
        // Only rows whose ends both lie inside the play band from y 25 to 113 are drawn.
        if (y0 >= 25 && y1 <= 113) {
          if ((flags & 0xc0) == 128) {
            // Sides to fill are chosen once per run from flag bits 0 and 1 and kept for later rows
            // of the run.
            if (stripStarted == 0) {
              fillLeft = (flags & 1) != 0 ? 1 : 0;
              fillRight = (flags & 2) != 0 ? 1 : 0;
            }
            // Alternating by segment parity gives the striped look along the road.
            int sideColor = (stripSegment & 1) == 0 ? colorA : colorB;
            g.setColor(sideColor);
            int bottom = dialogIndex;
            // The left panel fills from the screen edge (or the clip edge) to the road's left edge
            // down to the road top, then moves clipLeft right. Farther rows therefore cannot paint
            // over it.
            if (fillLeft != 0) {
              int from;
              int to;
              if (left0 < left1) {
                from = left0;
                to = left1;
              } else {
                from = left1;
                to = left0;
                // When the edge moves left going away, this row's saved clip window is widened
                // leftward to match.
                if (left0 > clipLeft) {
                  aiOffsets[strip] += aiDistances[strip] - to;
                  aiDistances[strip] = to;
                }
              }
              if (to > clipRight) {
                to = clipRight;
              }
              if (to > clipLeft) {
                // The first row and the start of a run fill from x 0 so no gap is left at the
                // screen edge.
                if (stripStarted == 0 || strip == 0) {
                  from = 0;
                }
                if (from < clipLeft) {
                  from = clipLeft;
                }
                g.fillRect(from, 25, to - from, bottom - 25);
                clipWidth += clipLeft - to;
                clipLeft = to;
              }
              leftDone = 1;
            }
            // Mirror of the left panel: it fills from the road's right edge to the screen or clip
            // edge and shrinks clipWidth.
            if (fillRight != 0) {
              int to = left0 + width0;
              int from;
              if ((from = left1 + width1) > to) {
                int swap = to;
                to = from;
                from = swap;
                if (swap < clipRight) {
                  aiOffsets[strip] = from - aiDistances[strip];
                }
              }
              if (from < clipLeft) {
                from = clipLeft;
              }
              if (from < clipRight) {
                if (stripStarted == 0 || strip == 0) {
                  to = 128;
                }
                if (to > clipRight) {
                  to = clipRight;
                }
                g.fillRect(from, 25, to - from, bottom - 25);
                clipWidth = from - clipLeft;
              }
              rightDone = 1;
            }
            stripStarted = 1;
          }
          // clipRight is recomputed because both side panels may have changed clipLeft or
          // clipWidth.
          clipRight = clipLeft + clipWidth;
          // A near end above the far end means the slice faces away, such as past a crest; only
          // the row's top is recorded and nothing is drawn.
          if (y0 < y1) {
            if (y0 < topY) {
              topY = y0 + 1;
            }
            aiPositions[strip] = topY;
          } else if (y0 >= y1) {
            // Drawing starts at the near row but never below dialogIndex - 2, so farther strips
            // cannot overwrite road already drawn.
            int lineY = y0;
            if (y0 >= dialogIndex) {
              lineY = dialogIndex - 2;
            } else if (lineY >= 113) {
              lineY = 111;
            }
            if (y1 < 25) {
              y1 = 25;
            }
            // Nothing is drawn when the strip has no height left or the clip window for this row
            // is closed.
            if (lineY >= y1 && aiOffsets[strip] > 0) {
              int shade = (stripSegment & 1) == 0 ? pauseCursor : borderColor;
              // Verge mode: a slanted band of the kind's colour extends beyond each road edge by a
              // spread scaled with perspective.
              if ((flags & 0xc0) == 64) {
                int kind = flags & 0xf;
                int edgeColor = pointColors[kind][stripSegment & 1];
                int spread = pointIds[kind];
                int farScale = aiSpeeds[strip + 1];
                // At the start of a run the verge sides come from checkpointData bits and the
                // outer edges start at the near row's spread.
                if (stripStarted == 0) {
                  fillLeft = 0;
                  fillRight = 0;
                  byte sides = checkpointData[kind];
                  int nearSpread = spread * aiSpeeds[strip] >> 12;
                  if ((sides & 1) != 0) {
                    leftEdge = left0 - nearSpread;
                    fillLeft = 1;
                  }
                  if ((sides & 2) != 0) {
                    rightEdge = left0 + width0 + nearSpread;
                    fillRight = 1;
                  }
                  stripStarted = 1;
                }
                // Spread at the far row, for example spread 200 with farScale 2048 gives 100
                // pixels.
                int farSpread = spread * farScale >> 12;
                int leftLimit = 0;
                // A road closed to zero width at both ends is covered across the full width with
                // the verge colour.
                if (width0 == 0 && width1 == 0) {
                  g.setColor(edgeColor);
                  g.fillRect(0, y1, 128, y0 - y1);
                  leftDone = 1;
                  rightDone = 1;
                } else {
                  // The left verge's outer boundary runs from the previous edge (near, bottom) to
                  // the new edge (far, top). The edge colour goes left of it, and shade goes
                  // between it and the road border plus 4.
                  if (fillLeft != 0) {
                    int oldEdge = leftEdge;
                    int newEdge;
                    leftEdge = newEdge = left1 - farSpread;
                    int color = edgeColor;
                    int fillColor = shade;
                    int limit = clipLeft;
                    int top = y1;
                    int bottom = y0;
                    int farBorder = left1 + 4;
                    int nearBorder = left0 + 4;
                    int topX = newEdge;
                    int bottomX = oldEdge;
                    int cutY = bottom;
                    int rectX;
                    int cornerY;
                    int innerX;
                    // Boundary leaning right going up. If its bottom is left of the clip limit,
                    // cutY is where it crosses the limit. Example top 40, bottom 60, topX 50,
                    // bottomX 10, limit 20: cutY = 40 + 20 * -30 / -40 + 1 = 56.
                    if (topX > bottomX) {
                      if (bottomX < limit) {
                        cutY = top + (bottom - top) * (limit - topX) / (bottomX - topX) + 1;
                        bottomX = limit;
                      }
                      rectX = bottomX;
                      cornerY = top;
                      innerX = topX;
                    } else {
                      if (topX < limit) {
                        topX = limit;
                      }
                      rectX = topX;
                      cornerY = bottom;
                      innerX = bottomX;
                    }
                    int max;
                    // Only drawn when the road border reaches past the clip limit; otherwise this
                    // verge is already hidden.
                    if ((max = Math.max(nearBorder, farBorder)) > limit) {
                      if (max > innerX) {
                        g.setColor(fillColor);
                        g.fillRect(rectX, top, max - rectX, bottom - top);
                      }
                      g.setColor(color);
                      if (innerX > limit) {
                        // drawSprite receives the three corner points of the slanted part of the
                        // band.
                        drawSprite(bottomX, cutY, topX, top, rectX, cornerY);
                      }
                      if (rectX > limit) {
                        g.fillRect(limit, top, rectX - limit, bottom - top);
                      }
                    }
                    leftDone = 1;
                    // The right verge's shade fill is kept from reaching left of this x.
                    leftLimit = Math.max(left0, left1);
                  }
                  // Mirror of the left verge against clipRight, with the road border minus 4 on
                  // the inner side.
                  if (fillRight != 0) {
                    int oldEdge = rightEdge;
                    int newEdge;
                    rightEdge = newEdge = left1 + width1 + farSpread;
                    int color = edgeColor;
                    int fillColor = shade;
                    int limit = clipRight;
                    int minLeft = leftLimit;
                    int top = y1;
                    int bottom = y0;
                    int farBorder = left1 + width1 - 4;
                    int nearBorder = left0 + width0 - 4;
                    int topX = newEdge;
                    int bottomX = oldEdge;
                    int cutY = bottom;
                    int rectX;
                    int innerX;
                    int cornerY;
                    if (topX < bottomX) {
                      if (bottomX > limit) {
                        cutY = top + (bottom - top) * (limit - topX) / (bottomX - topX) + 1;
                        bottomX = limit;
                      }
                      rectX = bottomX;
                      innerX = topX;
                      cornerY = top;
                    } else {
                      if (topX > limit) {
                        topX = limit;
                      }
                      rectX = topX;
                      innerX = bottomX;
                      cornerY = bottom;
                    }
                    int min;
                    if ((min = Math.min(nearBorder, farBorder)) < limit) {
                      if (min < innerX) {
                        g.setColor(fillColor);
                        if (min < minLeft) {
                          min = minLeft;
                        }
                        g.fillRect(min, top, rectX - min, bottom - top);
                      }
                      g.setColor(color);
                      if (innerX < limit) {
                        drawSprite(bottomX, cutY, topX, top, rectX, cornerY);
                      }
                      if (rectX < limit) {
                        g.fillRect(rectX, top, limit - rectX, bottom - top);
                      }
                    }
                    rightDone = 1;
                  }
                }
              }
              // When no side fill or verge handled a side, shade covers from the clip edge to the
              // road border, with 4 pixels of overlap.
              if (leftDone == 0) {
                int min = Math.min(Math.max(left0, left1) + 4, clipRight);
                if (clipLeft < min) {
                  g.setColor(shade);
                  g.fillRect(clipLeft, y1, min - clipLeft, y0 - y1);
                }
              }
              if (rightDone == 0) {
                int max = Math.max(Math.min(left0 + width0, left1 + width1) - 4, clipLeft);
                if (clipRight > max) {
                  g.setColor(shade);
                  g.fillRect(max, y1, clipRight - max, y0 - y1);
                }
              }
              // 16.16 fixed-point stepping of the road centre and width per scanline
              int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
              int stepW = (w1 - w0 << 16) / (y1 - y0 - 1);
              int lineX = (x0 << 16) + (lineY - y0) * stepX;
              int lineW = (w0 << 16) + (lineY - y0) * stepW;
              int doubleStepX = stepX << 1;
              int doubleStepW = stepW << 1;
              // Strips are drawn only while some lanes remain; a fully closed road just moves the
              // road top.
              if (leftLanes + rightLanes < currentDirection) {
                Image[] images = animFrames[0];
                while (lineY >= y1) {
                  int width;
                  int fullWidth = width = lineW >> 16;
                  width -= 22;
                  // Strip images are picked by width in 8-pixel bands above 22: widths 22-29 use
                  // image 0 and widths 30-37 use image 1.
                  int index = width >> 3;
                  // Centres the prebuilt image on the projected span when its width differs from
                  // the span.
                  int x = (lineX >> 16) - (images[index].getWidth() - fullWidth >> 1);
                  int offset = frameDurations[index] * leftLanes;
                  int drawX;
                  int overflow;
                  if ((overflow = (drawX = x + offset) - aiDistances[strip]) < 0) {
                    offset -= overflow;
                    drawX = aiDistances[strip];
                  }
                  g.drawImage(images[index], drawX - offset, lineY, 20);
                  // Every second line is drawn, matching the even row y from projection.
                  lineY -= 2;
                  lineX -= doubleStepX;
                  lineW -= doubleStepW;
                }
                // The road top becomes the last line drawn, so farther strips start above it.
                dialogIndex = lineY + 2;
              } else {
                dialogIndex = y1;
              }
            }
          }
        }
        stripSegment++;
        if (stripSegment >= entryCount2) {
          stripSegment = 0;
        }
        // Flag 0x20 ends the run, so the next row picks fresh side and verge settings.
        if ((flags & 0x20) != 0) {
          stripStarted = 0;
        }
      }
    }
    // Entry 6 keeps the final clip window for the next frame's background check.
    aiDistances[6] = clipLeft;
    aiOffsets[6] = clipWidth;

    if (debugMode) {
      // Markers for every car in bgmTracks, for the rival only while its status is non-negative,
      // and for the player last.
      for (int car = 0; car < bgmTracks.length; car++) {
        drawCarMarker(bgmTracks[car]);
      }
      if (hasRival && nextBgm.status >= 0) {
        drawCarMarker(nextBgm);
      }
      drawCarMarker(player);
    }

    // Roadside shapes, walls and cars, far to near
    for (int slice = 5; slice >= 0; slice--) {
      int cell = cellCounts[slice];
      int rowX = distanceTable[slice];
      int rowZ = levelHeights[slice];
      int rowY = gearTable[slice];
      int rowScale = aiSpeeds[slice];
      int fog;
      // Fog runs from 0 at fadeStart to 256 at z 6144; with fadeStart 2048 and rowZ 4096 it is
      // (2048 << 8) / 4096 = 128.
      if (rowZ > fadeStart) {
        fog = (rowZ - fadeStart << 8) / (6144 - fadeStart);
      } else {
        fog = 0;
      }
      short shape;
      // A shape is drawn only on segments that have one and only when the row starts past the near
      // plane.
      if ((shape = graphicsShorts[cell]) != 0 && rowZ > 500) {
        if ((shape & 0xf000) == 12288 && slice != 0 && slice < 15) {
          boolean flip = (shape & 0x800) != 0;
          int shapeIndex = shape & 0x7ff;
          int shapeColor = 0;
          // palette holds each shape's part count; each part begins with an opcode in data[0].
          for (int part = 0; part < palette[shapeIndex]; part++) {
            short[] data;
            if ((data = partData[shapeIndex][part])[0] == 0) {
              // colour entry
              shapeColor = data[3] + (data[2] << 8) + (data[1] << 16);
            } else if (data[0] == 1) {
              // rectangle
              int right;
              int left;
              // Flipping mirrors the part's x offset about the row's x, so one shape serves both
              // sides.
              if (flip) {
                left = (right = -data[1] + rowX) - data[3];
              } else {
                right = (left = data[1] + rowX) + data[3];
              }
              int lowY;
              int highY = (lowY = data[2] + rowY) + data[4];
              int screenLeft = 64 + (left * rowScale >> 12);
              int screenRight = 64 + (right * rowScale >> 12);
              int screenTop = horizonY - (highY * rowScale >> 12);
              int screenBottom = horizonY - (lowY * rowScale >> 12);
              // Keeps collapsed rectangles at least one pixel wide.
              if (screenRight <= screenLeft) {
                screenRight = screenLeft + 1;
              }
              g.setColor(shapeColor);
              fillClipRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
            } else if (data[0] == 2) {
              // triangle whose corners may lie on later slices
              int rowA = slice + (data[2] >> 14);
              int rowB = slice + (data[4] >> 14);
              int rowC = slice + (data[6] >> 14);
              // All corners must fall on projected rows, and a zero scale marks a row that was not
              // projected.
              if (rowA < 6 && rowB < 6 && rowC < 6) {
                int scaleA = aiSpeeds[rowA];
                int scaleB = aiSpeeds[rowB];
                int scaleC = aiSpeeds[rowC];
                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                  int yA = (data[2] & 0x1fff) + gearTable[rowA];
                  int yB = (data[4] & 0x1fff) + gearTable[rowB];
                  int yC = (data[6] & 0x1fff) + gearTable[rowC];
                  int xA;
                  int xB;
                  int xC;
                  if (flip) {
                    xA = -data[1] + distanceTable[rowA];
                    xB = -data[3] + distanceTable[rowB];
                    xC = -data[5] + distanceTable[rowC];
                  } else {
                    xA = data[1] + distanceTable[rowA];
                    xB = data[3] + distanceTable[rowB];
                    xC = data[5] + distanceTable[rowC];
                  }
                  int nMX1 = 64 + (xA * scaleA >> 12);
                  int nMX2 = 64 + (xB * scaleB >> 12);
                  int nMX3 = 64 + (xC * scaleC >> 12);
                  int nMZ1 = horizonY - (yA * scaleA >> 12);
                  int nMZ2 = horizonY - (yB * scaleB >> 12);
                  int nMZ3 = horizonY - (yC * scaleC >> 12);
                  g.setColor(shapeColor);
                  drawSprite(nMX1, nMZ1, nMX2, nMZ2, nMX3, nMZ3);
                }
              }
            } else if (data[0] == 3) {
              // line whose ends may lie on later slices
              int rowA = slice + (data[2] >> 14);
              int rowB = slice + (data[4] >> 14);
              // Lines may end on entry 6, the far end of the last slice, which triangles never
              // use.
              if (rowA <= 6 && rowB <= 6) {
                int scaleA = aiSpeeds[rowA];
                int scaleB = aiSpeeds[rowB];
                if (scaleA != 0 && scaleB != 0) {
                  int yA = (data[2] & 0x1fff) + gearTable[rowA];
                  int yB = (data[4] & 0x1fff) + gearTable[rowB];
                  int xA;
                  int xB;
                  if (flip) {
                    xA = -data[1] + distanceTable[rowA];
                    xB = -data[3] + distanceTable[rowB];
                  } else {
                    xA = data[1] + distanceTable[rowA];
                    xB = data[3] + distanceTable[rowB];
                  }
                  int nMX1 = 64 + (xA * scaleA >> 12);
                  int nMX2 = 64 + (xB * scaleB >> 12);
                  int nMZ1 = horizonY - (yA * scaleA >> 12);
                  int nMZ2 = horizonY - (yB * scaleB >> 12);
                  g.setColor(shapeColor);
                  g.drawLine(nMX1, nMZ1, nMX2, nMZ2);
                }
              }
            }
          }
        }
        if ((shape & 0xf000) == 8192) {
          // wall block with a shaded side face
          if (slice >= 5) {
            continue;
          }
          boolean flip = (shape & 0x800) != 0;
          int shpRef = shape & 0x7ff;
          // Offset from the row's left edge to the wall. Mirroring moves it to the opposite side
          // and subtracts the wall width so the near face keeps positive width.
          int shift = lateralOffset + leftShade;
          short wallWidth = objectHalfWidths[shpRef];
          if (flip) {
            shift = -shift - wallWidth;
          }
          int rShift = shift + wallWidth;
          int nMX1 = 64 + ((rowX + shift) * rowScale >> 12);
          int nMX2 = 64 + ((rowX + rShift) * rowScale >> 12);
          int nMZ1 = horizonY - ((rowY + objectHalfHeights[shpRef]) * rowScale >> 12);
          int nMZ2 = horizonY - (rowY * rowScale >> 12);
          int nextScale = aiSpeeds[slice + 1];
          int nextY = gearTable[slice + 1];
          int nMZ12 = horizonY - ((nextY + objectHalfHeights[shpRef]) * nextScale >> 12);
          int nMZ22 = horizonY - (nextY * nextScale >> 12);
          int mainColor = checkpointD[shpRef];
          g.setColor(mainColor);
          // Front face at the near row, from rowY to rowY plus the wall's height.
          fillClipRect(nMX1, nMZ1, nMX2 - nMX1, nMZ2 - nMZ1);
          int nMX12 = 64 + ((distanceTable[slice + 1] + rShift) * nextScale >> 12);
          int nMX22 = 64 + ((distanceTable[slice + 1] + shift) * nextScale >> 12);
          // If the far right corner lies right of the near one, the right side face is visible.
          // Its colour comes from blendColor with lightAmount; otherwise the left face uses
          // darkAmount. Fog is then applied toward highlightColor.
          if (nMX12 > nMX2) {
            int collo = blendColor(checkpointD[shpRef], 16777215, paletteSize);
            if (fog != 0) {
              collo = blendColor(highlightColor, collo, fog);
            }
            g.setColor(collo);
            // Two triangles make up the four-cornered side face.
            drawSprite(nMX2, nMZ1, nMX12, nMZ12, nMX2, nMZ2);
            drawSprite(nMX12, nMZ12, nMX2, nMZ2, nMX12, nMZ22);
          } else {
            int collo = blendColor(checkpointD[shpRef], 0, rightShade);
            if (fog != 0) {
              collo = blendColor(highlightColor, collo, fog);
            }
            g.setColor(collo);
            drawSprite(nMX22, nMZ12, nMX1, nMZ1, nMX22, nMZ22);
            drawSprite(nMX1, nMZ1, nMX22, nMZ22, nMX1, nMZ2);
          }
        }
      }
      g.setColor(65280);
      if (slice < 6) {
        int nScale2 = aiSpeeds[slice];
        int nScale3 = aiSpeeds[slice] + aiSpeeds[slice + 1] >> 1;
        if (nScale2 != 0) {
          int nMZ2;
          int nMZ3 = nMZ2 = gearTable[slice];
          int nMZ4 = gearTable[slice] + gearTable[slice + 1] >> 1;
          // The marker is a triangle on the centre line offset by curveTable[0][cell]: two corners
          // 80 units either side at this row and one at the midpoint toward the next row.
          int nM2 = 80 + distanceTable[slice] + curveTable[0][cell];
          int nM3 = -80 + distanceTable[slice] + curveTable[0][cell];
          int nM4 = (distanceTable[slice] + distanceTable[slice + 1] >> 1) + curveTable[0][cell];
          int nMX2 = 64 + (nM2 * nScale2 >> 12);
          int nMX3 = 64 + (nM3 * nScale2 >> 12);
          int nMX4 = 64 + (nM4 * nScale3 >> 12);
          int nMZ2p = horizonY - (nMZ2 * nScale2 >> 12);
          int nMZ3p = horizonY - (nMZ3 * nScale2 >> 12);
          int nMZ4p = horizonY - (nMZ4 * nScale3 >> 12);
          // Slice 0 gets no marker triangle, but its objects are still drawn.
          if (slice > 0) {
            drawSprite(nMX2, nMZ2p, nMX3, nMZ3p, nMX4, nMZ4p);
          }
          if (slice <= 12) {
            Car[] ship = cellLists[slice];
            short count = cellCounts2[slice];
            for (int j34 = 0; j34 < count; j34++) {
              ship[j34].draw();
              // Each kind-0 object whose screenX falls between the marker's two near corners
              // raises player.speed by 3% for this frame, for example 1000 to 1030.
              if (ship[j34].kind == 0 && ship[j34].screenX >= nMX3 && ship[j34].screenX <= nMX2) {
                player.speed += 3 * player.speed / 100;
              }
            }
          }
        }
      }
    }

    // Particles, streaks and the bonus banner are drawn only in debugMode.
    if (!debugMode) {
      return;
    }

    // Weather particles for the current track zone
    int previousMode = cursorPosition;
    byte track = cellStates[1];
    byte stage = cellStates[2];
    int[] zones;
    // Zone entries are triples: mode in the high bits with flags in the low byte, then a start lap
    // and a start segment.
    int zoneCount = (zones = frameData[track][stage]).length / 3;
    for (int k14 = 0; k14 < zoneCount; k14++) {
      // A zone applies from its start until the next zone's start, and the last zone has no end.
      // With zones starting at lap 1 seg 0 and lap 2 seg 10, lap 2 seg 5 selects the first.
      if (player.lap >= zones[k14 * 3 + 1] && player.segment >= zones[k14 * 3 + 2] && (k14 == zoneCount - 1
          || player.lap < zones[3 * (k14 + 1) + 1]
          || player.lap == zones[3 * (k14 + 1) + 1] && player.segment < zones[3 * (k14 + 1) + 2])) {
        dataFlags = (cursorPosition = zones[k14 * 3]) & 0xff;
        cursorPosition >>>= 8;
      }
    }
    if (cursorPosition != 0) {
      // On a change of mode the ring offset restarts and all six particle rows are reseeded.
      if (previousMode != cursorPosition && cursorPosition != 0) {
        currentRoad = currentSegment;
        dataLength = currentSegment;
        dataCapacity = 0;
        for (int q = 0; q < 6; q++) {
          resetRow(q);
        }
      }
      if (dataFlags != 0) {
        setClipBand(25, 88);
        // Entering a new segment rotates the six-row ring and reseeds the farthest row, so
        // particles appear to flow past.
        if ((currentRoad = currentSegment) != dataLength) {
          dataCapacity = (dataCapacity + 1) % 6;
          dataLength = currentRoad;
          resetRow(5);
        }
        // Particle size shrinks with distance: 4, 3, 2, then 1 for the remaining rows.
        int particleSize = 5;
        for (int i17 = 0; i17 < 6; i17++) {
          if (--particleSize <= 0) {
            particleSize = 1;
          }
          setClipBand(25, 88);
          int rowHeight = gearTable[i17];
          int rowScale = aiSpeeds[i17];
          int rowLeft = checkpointA[i17];
          // Slot base cycles with the ring offset: row 2 with offset 1 gives 18 % 15 = 3, so slots
          // 3 to 5.
          int firstSlot = (i17 + dataCapacity) * 6 % 15;
          for (int t = 0; t < 3; t++) {
            int slot = firstSlot + t;
            int screenX = 64 + (rowLeft + lateralOffset + particleX[slot] * rowScale >> 12);
            if (particleY[slot] < 0 || screenX < 0 || screenX > 128) {
              // Dead slots are reseeded only for the first dataFlags * 3 / 4 of three. With
              // dataFlags 2 only t = 0 respawns, so lower values thin the weather.
              if (t >= dataFlags * 3 / 4) {
                continue;
              }
              randomizeSlot(slot);
              screenX = 64 + (rowLeft + lateralOffset + particleX[slot] * rowScale >> 12);
            }
            int screenY = horizonY - ((rowHeight + particleY[slot] + heightOffset) * rowScale >> 12);
            // Particles move only on frames with frameDirty set; mode 1 stops drifting sideways
            // once player.speed passes 50.
            if (frameDirty) {
              if (cursorPosition != 1 || player.speed <= 50) {
                particleX[slot] += dataTemp[slot] * 5;
              }
              particleY[slot] -= dataChunk[slot] * 5;
            }
            // Points exactly at the screen centre column or horizon row are skipped, along with
            // those off screen.
            if (screenX != 64 && screenY != horizonY && screenX >= 0 && screenY >= 0 && screenX <= 128
                && screenY <= 128) {
              if (cursorPosition == 2) {
                g.setColor(dustColors[dataBuffer[slot]]);
                g.fillRect(screenX, screenY, particleSize, particleSize);
              } else if (cursorPosition == 1) {
                g.setColor(frameYs[dataBuffer[slot]]);
                g.drawLine(screenX, screenY, screenX + -particleSize, screenY + particleSize + 2);
              }
            }
          }
        }
      }
    }

    // Finishing, or bestTime reaching 43, switches the streak effect off for this and later
    // frames.
    if (finished || bestTime == 43) {
      effectsActive = false;
      Car.clearEffects();
    }
    // Radial streaks from the screen centre
    if (effectsActive || player.speed >= 329955) {
      // Angles and jitter are redrawn every frame, so the streaks flicker rather than persist.
      for (int i15 = 0; i15 < 5; i15++) {
        sfxPairs[i15][0] = StringTable.randomRange(0, 2048);
        sfxPairs[i15][1] = StringTable.randomRange(0, 50);
      }
      setClipBand(25, 88);
      for (int j15 = 0; j15 < 5; j15++) {
        // & 0x7ff wraps the angle into the table. 512 minus the angle gives the horizontal factor
        // and the angle itself the vertical one.
        int l15 = StringTable.sinTable[512 - sfxPairs[j15][0] & 0x7ff] << 2;
        int i16 = StringTable.sinTable[sfxPairs[j15][0] & 0x7ff] << 2;
        // Each streak runs from radius 20 to radius (60 - arcY + jitter) / 10 around (64, 64 +
        // arcY); with arcY 0 and jitter 20 that is 8.
        int j16 = (60 - arcY + sfxPairs[j15][1]) / 10;
        g.setColor(16777215);
        g.drawLine(64 + (l15 * 20 >> 12), 64 + arcY + (i16 * 20 >> 12), 64 + (l15 * j16 >> 12),
            64 + arcY + (i16 * j16 >> 12));
      }
    }

    if (difficulty == 1) {
      // bonus time for each lap passed
      if (debugMode && (player.segment > entryCount2 / 2 || player.segment > 3 && player.lap > 1
          && player.lap <= finishSegment) && checkpoint == player.lap - 1) {
        bestTime2 += 5000;
        bannerTimer = 15;
        checkpoint++;
      }
      // The bonus banner shows for 15 frames after a lap bonus.
      if (bannerTimer > 0) {
        g.setColor(-12105913);
        g.fillRect(34, 37, 60, 14);
        g.setColor(-16711936);
        fontSprites[0].setStyle(2);
        drawText("+", 37, 44, 6);
        drawTime(5000, 0, 46, 44, 6, false, 0);
        bannerTimer--;
      } else {
        // Otherwise, when bestTime2 is within 0 to 5000 of baseTime, a warning box shows the
        // remainder and sound 9 is restarted whenever it has stopped.
        int j14 = bestTime2 - baseTime;
        if (j14 <= 5000 && j14 >= 0) {
          if (!StringTable.isSoundPlaying(9)) {
            StringTable.playSound(9);
          }
          g.setColor(-12105913);
          g.fillRect(34, 37, 60, 14);
          g.setColor(-16711936);
          fontSprites[0].setStyle(3);
          drawTime(j14, 0, 64, 44, 3, false, 0);
        }
      }
    }
  }
}
