/*
 * Tests for the routing sketch. The sketch is started once, as main would start it. Each test then
 * sets the sketch's public fields and calls its own handlers (mouseReleased, keyPressed, draw,
 * init) to check phase changes, route bookings and resident movement. All tests share one sketch
 * instance, so each test first puts the sketch in the phase and state it needs. start must run
 * before any test.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;

// Drives the real sketch, started as main starts it, through its own handlers. Needs a display
// (Xvfb, 1920x1080) and the data/ folder of the repository root.
public class routingTest {

  /**
   * Shared by every test and never recreated, so state left by one test carries into the next
   * unless init or openMap resets it.
   */
  static routing sketch;

  @BeforeClass
  public static void start() throws Exception {
    sketch = new routing();
    PApplet.runSketch(new String[] { "routing" }, sketch);
    // Polls up to 300 times, 100 ms apart (about 30 s), until two frames have drawn.
    for (int i = 0; i < 300 && sketch.frameCount < 2; i++) Thread.sleep(100);
    assertTrue("the sketch never drew", sketch.frameCount >= 2);
    // noLoop stops the animation thread, so only the tests' own draw calls advance the sketch. The
    // 500 ms sleep lets a frame already underway finish.
    sketch.noLoop();
    Thread.sleep(500);
  }

  static void click(float x, float y) {
    // Mouse coordinates are truncated to int, and mouseReleased is called directly, with no real
    // input event.
    sketch.mouseX = (int) x;
    sketch.mouseY = (int) y;
    sketch.mouseReleased();
  }

  static routing.Spot spot(String name) {
    for (routing.Spot s : sketch.spots) if (s.name.equals(name)) return s;
    // An unknown name fails the test with that name as the message.
    throw new AssertionError(name);
  }

  // A fresh map in phase 2, the artist having left from (x, y).
  static void openMap(float x, float y, float popularity) {
    sketch.init();
    sketch.phase = 2;
    // Spot is an inner class, so it is built through the sketch instance.
    sketch.lastSpot = sketch.new Spot(new PVector(x, y), 1);
    sketch.popularity = popularity;
  }

  @Test
  public void startLoadsVenuesAndResidents() {
    assertEquals(10, sketch.spots.size());
    routing.Spot s = sketch.spots.get(0);
    assertEquals("Le Zénith", s.name);
    assertEquals("Grande salle de la métropole, gros son et grand parking", s.description);
    assertEquals(new PVector(1000, 300), s.pos);
    assertEquals(400, s.jauge, 0);
    assertEquals(3, s.exclu);
    assertEquals(3, s.carbon, 0);
    assertEquals(5, s.cout, 0);
    assertEquals(5, s.recette, 0);
    assertEquals(0, s.diversity, 0);
    assertEquals(150, sketch.popus.size());
  }

  @Test
  public void ministerClickShowsArtists() {
    sketch.phase = 0;
    click(100, 100);
    assertEquals(1, sketch.phase);
  }

  @Test
  public void eachSixthChoosesItsArtistThenTheEventCard() {
    // start x, start y, carbon cost, popularity, cost, budget: left to right, top row first
    float[][] artists = { { -2000, 500, 1, 100, 1000, 2000 }, { -500, 500, 0.1f, 75, 200, 1000 },
      { 1800, 1000, 0.1f, 50, 750, 900 }, { 500, 2500, 0.1f, 20, 400, 800 },
      { 860, 250, 0.1f, 20, 300, 700 }, { 650, 510, 0.01f, 40, 300, 600 } };
    for (int i = 0; i < 6; i++) {
      sketch.init();
      sketch.phase = 1;
      // Centres of a 3-by-2 grid. For i = 4 the column is 4 % 3 = 1, giving x = 3 * width / 6 =
      // width / 2. The row is 4 / 3 = 1, giving y = 3 * height / 4, which is (960, 810) at
      // 1920x1080.
      click((i % 3 * 2 + 1) * sketch.width / 6f, (i / 3 * 2 + 1) * sketch.height / 4f);
      float[] a = artists[i];
      assertEquals("artist " + i, new PVector(a[0], a[1]), sketch.lastSpot.pos);
      assertEquals(a[2], sketch.artistCarbonCost, 0);
      assertEquals(a[3], sketch.popularity, 0);
      assertEquals(a[4], sketch.artistCost, 0);
      assertEquals(a[5], sketch.budget, 0);
      assertEquals(3, sketch.phase);
    }
  }

  @Test
  public void eventCardClickOpensMapAndTurnsTheCard() {
    sketch.phase = 3;
    sketch.currentChoiceM = 3;
    sketch.musicLoop.pause(true);
    sketch.nextRunDefined = true;
    click(100, 100);
    assertEquals(2, sketch.phase);
    assertEquals(4, sketch.currentChoiceM);
    assertFalse(sketch.musicLoop.isPaused());
    assertFalse(sketch.nextRunDefined);

    // The card counter wraps: 9 advances to 0.
    sketch.phase = 3;
    sketch.currentChoiceM = 9;
    click(100, 100);
    assertEquals(0, sketch.currentChoiceM);
  }

  @Test
  public void bookingADateAddsTheLegAndSendsResidents() {
    openMap(420, 1100, 100);
    sketch.artistCarbonCost = 0.1f;
    sketch.artistCost = 300;
    sketch.budget = 700;
    routing.Spot start = sketch.lastSpot, salle = spot("Salle des fêtes de Saint-Martin");
    // Clicking a few pixels off the venue still selects it.
    click(425, 605);

    assertEquals(1, sketch.routes.size());
    assertSame(start, sketch.routes.get(0).start);
    assertSame(salle, sketch.routes.get(0).stop);
    assertSame(salle, sketch.lastSpot);
    assertTrue(salle.visited);
    assertEquals(500, sketch.totalDistance, 1e-3);
    assertEquals(2, sketch.totalTime, 0);
    assertEquals(1.6, sketch.totalCarbon, 1e-4);
    assertEquals(700 - 255, sketch.budget, 1e-3);
    assertEquals(2, sketch.totalDiversity, 0);
    // Only the festival holds a clause whose radius reaches the hall.
    for (routing.Spot s : sketch.spots) assertEquals(s.name, s.name.equals("Festival des Prés"), s.forbidden);
    int sent = 0;
    for (routing.Popu p : sketch.popus) if (p.hasMoved) {
      sent++;
      assertSame(salle.pos, p.target);
    }
    assertEquals(80, sent);
    assertTrue(sketch.nextRunDefined);

    // On an open venue before the residents arrive, then on a visited, a forbidden venue and on
    // empty map.
    click(640, 400);
    sketch.nextRunDefined = false;
    click(420, 600);
    click(300, 500);
    click(1500, 900);
    assertEquals(1, sketch.routes.size());
    assertEquals(500, sketch.totalDistance, 1e-3);
    assertEquals(700 - 255, sketch.budget, 1e-3);
    assertFalse(sketch.nextRunDefined);
  }

  @Test
  public void residentsWalkToTheDateThenTheNextCardShows() {
    openMap(540, 400, 4);
    routing.Spot mjc = spot("MJC du Centre");
    // Sorted before the click, because the residents' positions change once they start walking.
    ArrayList<routing.Popu> nearest = new ArrayList<routing.Popu>(sketch.popus);
    nearest.sort((a, b) -> Float.compare(a.pos.dist(mjc.pos), b.pos.dist(mjc.pos)));
    click(640, 400);
    assertEquals(1, sketch.totalTime, 0);
    float carbon = sketch.totalCarbon;
    // At four residents or fewer, the nearest ones are always chosen.
    for (routing.Popu p : sketch.popus) assertEquals(nearest.indexOf(p) < 4, p.hasMoved);

    // Frames are drawn by hand, at most 2000, until the sketch leaves phase 2.
    for (int i = 0; i < 2000 && sketch.phase == 2; i++) sketch.draw();
    assertEquals(3, sketch.phase);
    for (int i = 0; i < 4; i++) assertTrue(nearest.get(i).pos.dist(mjc.pos) <= 1);
    assertTrue(sketch.totalCarbon > carbon);
    assertTrue(sketch.musicLoop.isPaused());
    assertFalse(sketch.eventSfx.isPaused());
  }

  @Test
  public void carbonOverTenEndsTheGameAndAClickRestarts() {
    openMap(0, 0, 4);
    // Exactly 10 keeps the game running; only a value above 10 moves it to phase 4.
    sketch.totalCarbon = 10;
    sketch.draw();
    assertEquals(2, sketch.phase);
    sketch.totalCarbon = 10.01f;
    sketch.draw();
    assertEquals(4, sketch.phase);
    assertTrue(sketch.musicLoop.isPaused());

    // A visited flag and a low budget are set beforehand, to show that the restart click resets
    // them.
    sketch.spots.get(0).visited = true;
    sketch.budget = 5;
    click(640, 400);
    assertEquals(0, sketch.phase);
    assertEquals(0, sketch.totalCarbon, 0);
    assertEquals(1000, sketch.budget, 0);
    assertEquals(10, sketch.spots.size());
    assertFalse(sketch.spots.get(0).visited);
    assertTrue(sketch.routes.isEmpty());
  }

  @Test
  public void keyMPausesTheMusic() {
    sketch.musicLoop.pause(false);
    // A key other than 'm' leaves the music playing.
    sketch.key = 'x';
    sketch.keyPressed();
    assertFalse(sketch.musicLoop.isPaused());
    sketch.key = 'm';
    sketch.keyPressed();
    assertTrue(sketch.musicLoop.isPaused());
  }
}
