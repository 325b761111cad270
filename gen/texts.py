"""Text table: TEXTS[id] is the text StringTable.getString(id) returns.

Short plain labels, one per id the code asks for; "" where nothing tells what an id is.
Several ids serve two screens (see the notes); the label follows the main use.
"""

TEXTS = [
    "%s0: %s1",  # 0 news pattern (formatMessage: player name, event/track name)
    "PRESS 5",  # 1 title screen blinking prompt (fire)
    "MORE GAMES",  # 2 pause row for URL-SUPPORT link; FeatureCheck text
    "PLAY",  # 3 main menu entry 0 (quick race); quick race setup title; pause row (resume)
    "CAREER",  # 4 main menu entry 1; hub title; pause row (restart)
    "OPTIONS",  # 5 main menu entry 2; options headings; pause row
    "HELP",  # 6 options row; help pages title
    "CREDITS",  # 7 main menu entry 3; credits heading
    "QUIT RACE",  # 8 pause row (quit race); main menu fifth text entry
    "HELP",  # 9 in-race options row; in-race help heading
    "EXIT",  # 10 pause row (exit game)
    "SOUND",  # 11 options row, followed by Off/On
    "",  # 12 unused
    "DELETE CAREER",  # 13 options row; delete prompt heading; pause confirm heading
    "OFF",  # 14 options state word; pause confirm heading
    "ON",  # 15 options state word; pause confirm heading
    "NO",  # 16 confirm/retry row 0
    "YES",  # 17 confirm/retry row 1
    "HELP PAGE 1",  # 18 help page 1
    "HELP PAGE 2",  # 19 help page 2
    "HELP PAGE 3",  # 20 help page 3
    "RACE HELP 1",  # 21 in-race help page 1; help page 4
    "RACE HELP 2",  # 22 in-race help page 2; help page 5
    "PRESS 5",  # 23 blinking prompt after loading and at race end; help page 6
    "HELP PAGE 7",  # 24 help page 7
    "HELP PAGE 8",  # 25 help page 8
    "HELP PAGE 9",  # 26 help page 9
    "KM/H",  # 27 HUD speed unit; help page 10
    "MPH",  # 28 HUD speed unit; help page 11
    "SPEED TRAP: %s0",  # 29 speed trap mission (formatMessage: target value); help page 12
    "SOUND",  # 30 in-race options row; help page 13
    "OFF",  # 31 in-race options state word; help page 14
    "ON",  # 32 in-race options state word; help page 15
    "EFFECTS",  # 33 in-race options row (sound effects); help page 16
    "HELP PAGE 17",  # 34 help page 17
    "PAUSED",  # 35 pause menu heading; help page 18
    "RACE FAILED. RETRY?",  # 36 retry prompt; help page 19
    "HELP PAGE 20",  # 37 help page 20
    "",  # 38 unused
    "DEMO RACE: FOLLOW THE TIPS.",  # 39 demo tip 1 (at start)
    "PRESS 5 TO GO ON.",  # 40 demo tip 2 (at start)
    "YOUR SPEED IS SHOWN HERE.",  # 41 demo tip 3 (speed HUD)
    "PRIZE",  # 42 reward row (race prize); demo tip 4 (progress bar)
    "TIME",  # 43 results time column; demo tip 5 (progress bar)
    "YOUR LAP AND BEST LAP.",  # 44 demo tip 6 (lap/time HUD)
    "YOUR RACE TIME.",  # 45 demo tip 7 (lap/time HUD)
    "DRIFT",  # 46 reward row (drift bonus)
    "STEER INTO THE CURVE.",  # 47 demo tip 8 (segment 4)
    "TOTAL",  # 48 reward row (total); demo tip 10 (segment 13)
    "DRIFT FOR A BONUS.",  # 49 demo tip 9 (segment 8)
    "NO",  # 50 yes/no row 0; demo tip 11 (segment 18)
    "YES",  # 51 yes/no row 1; demo end text
    "ENABLE SOUND?",  # 52 startup sound prompt; pause row in demo
    "ARE YOU SURE?",  # 53 pause confirm heading
    "",  # 54 unused
    "",  # 55 unused
    "CREDITS",  # 56 credits line
    "VERSION",  # 57 credits line, version appended
    "",  # 58 credits line
    "GAME DESIGN",  # 59 credits line
    "DESIGN TEAM",  # 60 credits line
    "",  # 61 credits line
    "PROGRAMMING",  # 62 credits line
    "PROGRAMMING TEAM",  # 63 credits line
    "",  # 64 credits line
    "GRAPHICS",  # 65 credits line
    "ART TEAM",  # 66 credits line
    "",  # 67 credits line
    "SOUND",  # 68 credits line
    "SOUND TEAM",  # 69 credits line
    "",  # 70 credits line
    "TESTING",  # 71 credits line
    "TEST TEAM",  # 72 credits line
    "",  # 73 credits line
    "THANKS FOR PLAYING!",  # 74 credits line
    "",  # 75 credits line
    "",  # 76 credits line
    "",  # 77 credits line
    "",  # 78 credits line
    "",  # 79 credits line
    "",  # 80 credits line
    "",  # 81 credits line
    "",  # 82 credits line
    "",  # 83 credits line
    "",  # 84 credits line
    "",  # 85 credits line
    "",  # 86 credits line
    "",  # 87 credits line
    "",  # 88 credits line
    "",  # 89 credits line
    "",  # 90 credits line
    "",  # 91 credits line
    "",  # 92 credits line
    "",  # 93 credits line
    "",  # 94 credits line
    "",  # 95 credits line
    "",  # 96 credits line
    "",  # 97 credits line
    "",  # 98 credits line
    "",  # 99 credits line
    "",  # 100 credits line
    "",  # 101 credits line
    "",  # 102 credits line
    "",  # 103 credits line
    "",  # 104 credits line
    "",  # 105 credits line
    "",  # 106 credits line
    "",  # 107 credits line
    "",  # 108 credits line
    "",  # 109 credits line
    "",  # 110 credits line
    "",  # 111 credits line
    "",  # 112 credits line
    "",  # 113 credits line
    "",  # 114 credits line
    "",  # 115 credits line
    "",  # 116 credits line
    "",  # 117 credits line
    "",  # 118 credits line
    "",  # 119 credits line
    "",  # 120 credits line
    "",  # 121 credits line
    "",  # 122 credits line
    "",  # 123 credits line
    "",  # 124 credits line
    "",  # 125 credits line
    "",  # 126 credits line
    "",  # 127 credits line
    "",  # 128 credits line
    "",  # 129 credits line
    "",  # 130 credits line
    "",  # 131 credits line
    "",  # 132 credits line
    "",  # 133 credits line
    "",  # 134 credits line
    "",  # 135 credits line
    "",  # 136 credits line
    "",  # 137 credits line
    "",  # 138 credits line
    "",  # 139 credits line
    "",  # 140 credits line
    "",  # 141 credits line
    "",  # 142 credits line
    "",  # 143 credits line
    "",  # 144 credits line
    "",  # 145 credits line
    "",  # 146 credits line
    "",  # 147 credits line
    "",  # 148 credits line
    "",  # 149 credits line
    "",  # 150 credits line
    "",  # 151 credits line
    "",  # 152 credits line
    "",  # 153 credits line
    "",  # 154 credits line
    "",  # 155 credits line
    "",  # 156 credits line
    "",  # 157 credits line
    "",  # 158 credits line
    "",  # 159 credits line
    "",  # 160 credits line
    "",  # 161 credits line
    "",  # 162 credits line
    "",  # 163 credits line
    "",  # 164 credits line
    "",  # 165 credits line
    "",  # 166 credits line
    "",  # 167 credits line
    "",  # 168 credits line
    "",  # 169 credits line
    "",  # 170 credits line
    "",  # 171 credits line
    "",  # 172 credits line
    "",  # 173 credits line
    "",  # 174 credits line
    "",  # 175 credits line
    "",  # 176 credits line
    "",  # 177 credits line
    "",  # 178 credits line
    "",  # 179 credits line
    "",  # 180 credits line
    "",  # 181 credits line
    "",  # 182 credits line
    "",  # 183 credits line
    "",  # 184 credits line
    "",  # 185 credits line
    "",  # 186 credits line
    "",  # 187 credits line
    "",  # 188 credits line
    "",  # 189 credits line
    "",  # 190 credits line
    "",  # 191 credits line
    "",  # 192 credits line
    "",  # 193 credits line
    "",  # 194 credits line
    "",  # 195 credits line
    "",  # 196 credits line
    "",  # 197 credits line
    "",  # 198 credits line
    "",  # 199 credits line
    "",  # 200 credits line
    "",  # 201 credits line
    "",  # 202 credits line
    "",  # 203 credits line
    "",  # 204 credits line
    "",  # 205 credits line
    "",  # 206 credits line
    "",  # 207 credits line
    "",  # 208 credits line
    "",  # 209 credits line
    "",  # 210 credits line
    "",  # 211 credits line
    "",  # 212 credits line
    "",  # 213 credits line
    "",  # 214 credits line
    "",  # 215 credits line
    "",  # 216 credits line
    "",  # 217 credits line
    "",  # 218 credits line
    "",  # 219 credits line
    "",  # 220 credits line
    "",  # 221 credits line
    "",  # 222 credits line
    "",  # 223 credits line
    "",  # 224 credits line
    "",  # 225 credits line
    "",  # 226 credits line
    "",  # 227 credits line
    "",  # 228 credits line
    "",  # 229 credits line
    "",  # 230 credits line
    "",  # 231 credits line
    "",  # 232 credits line
    "",  # 233 credits line
    "",  # 234 credits line
    "",  # 235 credits line
    "",  # 236 credits line
    "",  # 237 credits line
    "",  # 238 credits line
    "",  # 239 credits line
    "",  # 240 credits line
    "",  # 241 credits line
    "",  # 242 credits line
    "",  # 243 credits line
    "",  # 244 credits line
    "",  # 245 credits line
    "",  # 246 credits line
    "",  # 247 credits line
    "",  # 248 credits line
    "",  # 249 credits line
    "",  # 250 credits line
    "",  # 251 credits line
    "",  # 252 credits line
    "",  # 253 credits line
    "",  # 254 credits line
    "",  # 255 credits line
    "",  # 256 credits line
    "",  # 257 credits line
    "",  # 258 credits line
    "",  # 259 credits line
    "",  # 260 credits line
    "",  # 261 credits line
    "",  # 262 credits line
    "",  # 263 credits line
    "",  # 264 credits line
    "",  # 265 credits line
    "",  # 266 credits line
    "",  # 267 credits line
    "",  # 268 credits line
    "",  # 269 credits line
    "",  # 270 credits line
    "",  # 271 credits line
    "",  # 272 credits line
    "",  # 273 credits line
    "",  # 274 credits line
    "",  # 275 credits line
    "",  # 276 credits line
    "",  # 277 credits line
    "",  # 278 credits line
    "",  # 279 credits line
    "",  # 280 credits line
    "",  # 281 credits line
    "",  # 282 credits line
    "",  # 283 credits line
    "",  # 284 credits line
    "",  # 285 credits line
    "",  # 286 credits line
    "",  # 287 credits line
    "",  # 288 credits line
    "",  # 289 credits line
    "",  # 290 credits line
    "",  # 291 credits line
    "",  # 292 credits line
    "",  # 293 credits line
    "",  # 294 credits line
    "",  # 295 credits line
    "",  # 296 credits line
    "",  # 297 credits line
    "",  # 298 credits line
    "",  # 299 credits line
    "",  # 300 credits line
    "",  # 301 credits line
    "",  # 302 credits line
    "",  # 303 credits line
    "",  # 304 unused
    "",  # 305 unused
    "",  # 306 unused
    "",  # 307 unused
    "",  # 308 unused
    "$",  # 309 money word after amounts
    "",  # 310 unused
    "QUIT THE GAME?",  # 311 quit prompt
    "",  # 312 unused
    "",  # 313 unused
    "",  # 314 unused
    "",  # 315 unused
    "CARS",  # 316 hub entry (car browser)
    "",  # 317 unused
    "CAR BOUGHT!",  # 318 shop: car purchase done
    "UPGRADE BOUGHT!",  # 319 shop: upgrade purchase done
    "NOT ENOUGH MONEY!",  # 320 shop: too expensive
    "BUY THIS CAR?",  # 321 shop: car prompt
    "BUY THIS UPGRADE?",  # 322 shop: upgrade prompt
    "",  # 323 unused
    "",  # 324 unused
    "",  # 325 unused
    "",  # 326 unused
    "",  # 327 unused
    "",  # 328 unused
    "",  # 329 unused
    "",  # 330 unused
    "",  # 331 unused
    "",  # 332 unused
    "",  # 333 unused
    "",  # 334 unused
    "KM/H",  # 335 car stat unit (top speed)
    "",  # 336 unused
    "S",  # 337 car stat unit (0-100 time)
    "",  # 338 unused
    "CONGRATULATIONS!",  # 339 career progress heading
    "",  # 340 unused
    "TRACK 3",  # 341 track name (track 2)
    "TRACK 1",  # 342 track name (track 0)
    "TRACK 2",  # 343 track name (track 1)
    "CAR 1",  # 344 car name
    "CAR 2",  # 345 car name
    "CAR 3",  # 346 car name
    "CAR 4",  # 347 car name
    "CAR 5",  # 348 car name
    "FINISH IN THE TOP 3 TO WIN.",  # 349 race goal (race mode)
    "",  # 350 unused
    "BEAT YOUR RIVAL TO WIN.",  # 351 race goal (duel mode)
    "FINISH BEFORE TIME RUNS OUT.",  # 352 race goal (time trial mode)
    "",  # 353 unused
    "MORE GAMES ARE AVAILABLE.",  # 354 FeatureCheck screen text
    "EFFECTS",  # 355 options row (sound effects), followed by Off/On
    "",  # 356 unused
    "CUP 1",  # 357 cup name
    "CUP 2",  # 358 cup name
    "CUP 3",  # 359 cup name
    "CUP 4",  # 360 cup name
    "RACE",  # 361 mode name
    "DRIFT",  # 362 mode name (score)
    "DUEL",  # 363 mode name
    "TIME TRIAL",  # 364 mode name
    "",  # 365 unused
    "RACES",  # 366 hub entry (career events)
    "",  # 367 unused
    "DELETE YOUR CAREER? ALL PROGRESS WILL BE LOST.",  # 368 delete career prompt
    "CAREER DELETED.",  # 369 delete career done
    "",  # 370 unused
    "",  # 371 unused
    "BUY A NEW CAR?",  # 372 car or shop prompt (screen 22)
    "",  # 373 unused
    "",  # 374 unused
    "",  # 375 unused
    "WIN FIRST RACE",  # 376 trophy 0
    "UNLOCK A CAR",  # 377 trophy 1
    "FINISH CUP 1",  # 378 trophy 2
    "BOOST 3 TIMES",  # 379 trophy 3
    "BUY A CAR",  # 380 trophy 4
    "TRACK 2: 4 WINS",  # 381 trophy 5
    "BUY AN UPGRADE",  # 382 trophy 6
    "HAVE 50,000 $",  # 383 trophy 7
    "TRACK 3: 4 WINS",  # 384 trophy 8
    "FINISH CUP 3",  # 385 trophy 9
    "TRACK 1: 4 WINS",  # 386 trophy 10
    "HAVE 100,000 $",  # 387 trophy 11
    "FINISH CUP 2",  # 388 trophy 12
    "MAX AN UPGRADE",  # 389 trophy 13
    "WIN CUP 1 RACE 3",  # 390 trophy 14
    "WIN CUP 1 RACE 2",  # 391 trophy 15
    "WIN EVERY RACE",  # 392 trophy 16
    "CAREER COMPLETE",  # 393 trophy 17
    "OWN EVERY CAR",  # 394 trophy 18
    "",  # 395 unused
    "",  # 396 unused
    "",  # 397 unused
    "RECORDS",  # 398 hub entry; stats title; progress and best time label
    "UPGRADES",  # 399 hub entry (upgrades and paint)
    "",  # 400 unused
    "DRIVER",  # 401 results name column
    "BEST TIMES",  # 402 stats choice (records pages)
    "TROPHIES",  # 403 stats choice; trophy list title
    "",  # 404 unused
    "",  # 405 unused
    "RACER 1",  # 406 opponent name
    "RACER 2",  # 407 opponent name
    "RACER 3",  # 408 opponent name
    "RACER 4",  # 409 opponent name
    "RACER 5",  # 410 opponent name
    "RACER 6",  # 411 opponent name
    "RACER 7",  # 412 opponent name
    "RACER 8",  # 413 opponent name
    "RACER 9",  # 414 opponent name
    "RACER 10",  # 415 opponent name
    "RACER 11",  # 416 opponent name
    "RACER 12",  # 417 opponent name
    "PLAY A DEMO RACE FIRST?",  # 418 demo offer prompt
    "LOCKED! WIN",  # 419 car lock message, cup name follows
    "LOCKED! WIN",  # 420 upgrade lock message, cup name follows
    "ENGINE",  # 421 upgrade slot 0
    "TYRES",  # 422 upgrade slot 1
    "PAINT",  # 423 upgrade slot 2 (colour)
    "FOLLOW THE TIPS ON SCREEN.",  # 424 demo race goal
    "DEMO RACE",  # 425 demo race mode name
    "TOP SPEED",  # 426 car stat label
    "0-100",  # 427 car stat label
    "HANDLING",  # 428 car stat label
    "GRIP",  # 429 car stat label
    "PAINT APPLIED.",  # 430 shop: owned paint chosen
    "NEXT CUP OPEN!",  # 431 career progress: cup done
    "NEXT RACE OPEN!",  # 432 career progress: race done
    "NEW CAR TO BUY!",  # 433 career progress: car unlocked
    "NEW UPGRADES!",  # 434 career progress: upgrades unlocked
    "SPEED",  # 435 reward row (top speed bonus)
    "CLEAN",  # 436 reward row (no off-road bonus)
    "BOOST",  # 437 reward row (boost bonus)
    "ENTER NAME",  # 438 name entry title
    "FOR SALE",  # 439 car browser: unlocked, not owned
]
