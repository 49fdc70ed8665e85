/*
 * A full-screen Processing game for planning a tour. The player clicks a minister card, then an
 * artist, then clicks venues on a map to book dates; each booking adds to distance, days, carbon
 * and budget. The integer phase ties draw() and mouseReleased() together: 0 is the minister
 * screen, 1 the artist screen, 2 the map, 3 an event card and 4 the end screen. After each
 * booking, residents walk toward the venue and add carbon as they move; the next event card
 * appears only once they all stop. Beads plays a looping track and an event sound through one
 * shared gain.
 */
import net.beadsproject.beads.core.AudioContext;
import net.beadsproject.beads.ugens.Gain;
import net.beadsproject.beads.data.SampleManager;
import net.beadsproject.beads.ugens.SamplePlayer;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class routing extends PApplet {

  AudioContext ac;
  /**
   * init() replaces all three lists, so a new game starts with fresh venues and residents.
   */
  ArrayList<Spot> spots = new ArrayList<Spot>();
  ArrayList<Route> routes = new ArrayList<Route>();
  ArrayList<Popu> popus = new ArrayList<Popu>();

  float totalDistance = 0;
  float totalTime = 0;
  float totalCarbon = 0;
  /**
   * Smoothed copy of totalCarbon, used only for the on-screen figure and bar.
   */
  float totalCarbonInterp = 0;

  /**
   * Overwritten when an artist is picked in phase 1.
   */
  float budget = 1000;
  float totalDiversity = 0;
  /**
   * Caps how many residents are invited per booked date.
   */
  float popularity = 4;
  float artistCost = 0;
  float artistCarbonCost = 0;

  /**
   * Start of the next route. Picking an artist sets it to a virtual origin that is not in spots,
   * so it is never drawn or clicked.
   */
  Spot lastSpot;

  int phase = 0;

  PImage[] ministresPic = new PImage[4];
  PImage[] artistePic = new PImage[6];

  PImage popu;
  PImage map;
  String[] spotsTxt; 

  /**
   * Converts venue capacity to circle diameter; a capacity of 200 gives a 100 px circle and a 50
   * px click radius.
   */
  float jaugeToSizeScale = 0.5f;

  ArrayList<String> coords = new ArrayList<String>();
  /**
   * When true, each map click appends the mouse position to coordinates.txt.
   */
  boolean exportCoords = false;

  PImage enfer;

  public void setup() {

    ministresPic[0] = loadImage(dataPath("jack.png"));
    ministresPic[1] = loadImage(dataPath("rachida.png"));
    ministresPic[2] = loadImage(dataPath("cyril.png"));
    ministresPic[3] = loadImage(dataPath("brigitte.png"));

    artistePic[0] = loadImage(dataPath("taylor.png"));
    artistePic[1] = loadImage(dataPath("buffalo.png"));
    artistePic[2] = loadImage(dataPath("bulg.png"));
    artistePic[3] = loadImage(dataPath("twende.png"));
    artistePic[4] = loadImage(dataPath("hamraj.png"));
    artistePic[5] = loadImage(dataPath("sababa5.png"));


    // choicesM has 10 slots, so the cards load from event00.png through event09.png.
    for (int i = 0; i < choicesM.length; i++) {
      choicesM[i] = loadImage(dataPath("event"+nf(i, 2)+".png"));
    }    

    popu = loadImage(dataPath("popu.png"));

    map = loadImage(dataPath("map01.png"));
    enfer = loadImage(dataPath("enfer01.jpg"));


    spotsTxt = loadStrings(dataPath("spots.txt"));

    // audio 
    ac = AudioContext.getDefaultContext();

    // Both players start paused. setKillOnEnd(false) keeps eventSfx alive after it ends, so it can
    // be reset and replayed at each event.
    musicLoop = new SamplePlayer(SampleManager.sample(dataPath("Brego01.wav")));
    musicLoop.setLoopType(SamplePlayer.LoopType.LOOP_FORWARDS);
    eventSfx = new SamplePlayer(SampleManager.sample(dataPath("pouet.wav")));
    Gain g = new Gain(1, 0.2f);
    musicLoop.pause(true);
    eventSfx.pause(true);
    eventSfx.setKillOnEnd(false);
    g.addInput(eventSfx);
    g.addInput(musicLoop);
    ac.out.addInput(g);
    ac.start();


    init();
  }

  /**
   * Resets the score values and rebuilds venues and residents from text files. Runs at startup and
   * after the end screen.
   */
  public void init() {


    // re initialisation 
    totalDistance = 0;
    totalTime = 0;
    totalCarbon = 0;
    totalCarbonInterp = 0;

    budget = 1000;
    totalDiversity = 0;
    popularity = 4;
    artistCost = 0;
    artistCarbonCost = 0;

    popuHasMoved = false;
    nextRunDefined = false;

    spots = new ArrayList<Spot>();
    routes = new ArrayList<Route>();
    popus = new ArrayList<Popu>();

    // spots
    for (int i = 12; i + 10 < spotsTxt.length; i += 11) {

      Spot s = new Spot(new PVector(Float.parseFloat(spotsTxt[i + 1]), Float.parseFloat(spotsTxt[i + 2])), Float.parseFloat(spotsTxt[i+4]));
      s.name = spotsTxt[i];
      s.description = spotsTxt[i + 3];
      s.exclu = Integer.parseInt(spotsTxt[i + 5]);
      s.carbon = Float.parseFloat(spotsTxt[i + 6]);
      s.cout = Float.parseFloat(spotsTxt[i + 7]);
      s.recette = Float.parseFloat(spotsTxt[i + 8]);
      s.diversity = Float.parseFloat(spotsTxt[i + 9]);
      spots.add(s);
    }


    // Lines are read as x,y pairs; an odd trailing line is ignored.
    String[] popuCoordinates = loadStrings("popuCoordinates.txt");
    // résidents
    for (int i = 0;  i+1 < popuCoordinates.length; i+=2) {
      popus.add(new Popu(new PVector(Float.parseFloat(popuCoordinates[i]), Float.parseFloat(popuCoordinates[i+1]))));
    }
  }

  public void draw() {


    if (phase == 0) {

      // choisir ministre 

      background(255);

      fill(0);
      textSize(50);

      text("Ministre...", 50, 100);
      // 2x2 grid centred at thirds of the screen; card index is x+y*2.
      for (int x = 0; x < 2; x++) {
        for (int y = 0; y < 2; y++) {

          pushMatrix();
          imageMode(CENTER);
          translate((x+1)*width/3.0f, (y+1)*height/3.0f);
          scale(3);
          image(ministresPic[x+y*2], 0, 0);
          popMatrix();
        }
      }
    } else if (phase == 1) { 

      background(255);


            for (int x = 0; x < 3; x++) {
              for (int y = 0; y < 2; y++) {
      
                pushMatrix();
                imageMode(CENTER);
                translate((x+1)*width/4.0f, (y+1)*height/3.0f);
                scale(2.f);
                image(artistePic[x+y*3], 0, 0);
                popMatrix();
              }
            }
      
            // Hover text uses the same six screen regions (thirds of the width, halves of the
            // height) that mouseReleased uses to pick an artist.
            if (mouseX < (width*1)/3 && mouseX >= (width*0)/3 && mouseY<height/2) {
              fill(0);
              textSize(50);
      
              text("Taylor Swift", 50, 100);
              text("grosse artiste", 50, 150);
            }
      
            if (mouseX < (width*2)/3 && mouseX >= (width*1)/3 && mouseY<height/2) {
              fill(0);
              textSize(50);
              text("Buffalo Bill", 50, 100);
              text("travaille avec des artistes locaux, se déplace à cheval", 50, 150);
            }
      
            if (mouseX < (width*3)/3 && mouseX >= (width*2)/3 && mouseY<=height/2) {
              fill(0);
              textSize(50);
              text("Voix bulgares", 50, 100);
              text("se déplace en tour bus, équipe de vingt personnes", 50, 150);
            }
      
            if (mouseX < (width*1)/3 && mouseX >= (width*0)/3 && mouseY>=height/2) {
              fill(0);
              textSize(50);
              text("Twende Pamoja", 50, 100);
              text("quatre personnes dont une en France, les trois autres doivent obtenir un visa", 50, 150);
            }
      
            if (mouseX < (width*2)/3 && mouseX >= (width*1)/3 && mouseY>=height/2) {
              fill(0);
              textSize(50);
              text("Hamraj", 50, 100);
              text("iraniennes mais vivent en Europe, visa ok", 50, 150);
            }
      
            if (mouseX < (width*3)/3 && mouseX >= (width*2)/3 && mouseY>=height/2) {
              fill(0);
              textSize(50);
              text("Sababa5", 50, 100);
              text("vivent en France, diaspora locale", 50, 150);
            }
    } else if (phase==2) {

      // randonnée

      eventSfx.pause(true);

      // Cleared every frame; any resident that moves during update() sets it again.
      popuHasMoved = false;
      for (Popu p : popus) {
        p.update();
      }

      // Closes half the gap each frame, so going from 0 to 4 the display shows 2, 3, 3.5 and so
      // on.
      totalCarbonInterp = lerp(totalCarbonInterp, totalCarbon, 0.5f);

      background(255);
      imageMode(CORNER);
      image(map, 0, 0);


      for (Popu p : popus) {
        p.draw();
      }

      for (Spot s : spots) {
        s.draw();
      }

      for (Route r : routes) {
        r.draw();
      }


      for (Spot s : spots) {
        s.drawTooltip();
      }

      fill(0);
      textSize(20);
      text("distance : " + floor(totalDistance) + " km", 50, 50);
      text("temps : " + floor(totalTime) + " jours", 50, 50+30);
      text("carbone : " + floor(totalCarbonInterp) + " TeqCO2", 50, 50+60); 
      text("budget : " + floor(budget) + " flouz", 50, 50+90);  

      stroke(0);
      fill(255);
      rect(300, 93, 1000, 20);

      noStroke();
      fill(0);
      // The bar is 1000 px wide at 100 px per unit, so it fills at 10 TeqCO2.
      rect(300, 93, totalCarbonInterp*1000/10, 20);  
      // The game ends on the real carbon value, not the smoothed one.
      if (totalCarbon*1000/10 > 1000) {
        phase = 4;
        musicLoop.pause(true);
      }

      // Leaves the map only after a date was booked and no resident moved this frame.
      if (!popuHasMoved && nextRunDefined) {
        phase = 3;
        musicLoop.pause(true);
        eventSfx.reset();
        eventSfx.pause(false);
      }
    } else if ( phase ==3) {

      // event

      imageMode(CENTER);
      image(choicesM[currentChoiceM], width/2, height/2);
    } else if (phase==4) {
      imageMode(CENTER);
      image(enfer, width/2, height/2, enfer.width*3, enfer.height*3);
    }
  }

  public void mouseReleased() {

    if (exportCoords && phase == 2) {
      coords.add(str(mouseX));
      coords.add(str(mouseY));
      saveStrings("coordinates.txt", coords.toArray(new String[0]));
    }


    // Any click leaves the minister screen.
    if (phase == 0) {
      phase = 1;
    } else if (phase == 1) {


      if (mouseX < (width*1)/3 && mouseX >= (width*0)/3 && mouseY<height/2) {
        lastSpot = new Spot(new PVector(-2000, 500), 1);
        artistCarbonCost = 1;
        popularity = 100;
        artistCost = 1000;
        budget = 2000;
      }

      if (mouseX < (width*2)/3 && mouseX >= (width*1)/3 && mouseY<height/2) {
        lastSpot = new Spot(new PVector(-500, 500), 1);
        artistCarbonCost = 0.1f;
        popularity = 75;
        artistCost = 200;
        budget = 1000;
      }

      if (mouseX < (width*3)/3 && mouseX >= (width*2)/3 && mouseY<=height/2) {
        lastSpot = new Spot(new PVector(1800, 1000), 1);
        artistCarbonCost = 0.1f;
        popularity = 50;
        artistCost = 750;
        budget = 900;
      }

      if (mouseX < (width*1)/3 && mouseX >= (width*0)/3 && mouseY>=height/2) {
        lastSpot = new Spot(new PVector(500, 2500), 1);
        artistCarbonCost = 0.1f;
        popularity = 20;
        artistCost = 400;
        budget = 800;
      }

      if (mouseX < (width*2)/3 && mouseX >= (width*1)/3 && mouseY>=height/2) {
        lastSpot = new Spot(new PVector(860, 250), 1);
        artistCarbonCost = 0.1f;
        popularity = 20;
        artistCost = 300;
        budget = 700;
      }

      if (mouseX < (width*3)/3 && mouseX >= (width*2)/3 && mouseY>=height/2) {
        lastSpot = new Spot(new PVector(650, 510), 1);
        artistCarbonCost = 0.01f;
        popularity = 40;
        artistCost = 300;
        budget = 600;
      }


      // After the artist pick, the first event card is shown; the next click goes to the map.
      phase = 3;
      nextRunDefined = false;
    } else if ( phase == 2) {


      // No new booking until the residents have arrived and the event card has been clicked.
      if (nextRunDefined) return;
      boolean dateWasAdded = false;
      // choisir une date
      for (Spot s : spots) {
        // A venue qualifies if the click is inside its circle and it is neither forbidden nor
        // visited. Overlapping venues can all be booked by one click, chained through lastSpot.
        if (dist(mouseX, mouseY, s.pos.x, s.pos.y) < s.jauge * jaugeToSizeScale / 2 && !s.forbidden && !s.visited) {

          Route newRoute = new Route(lastSpot, s);
          routes.add(newRoute);
          lastSpot = s;
          lastSpot.visited = true;

          // calculs
          dateWasAdded = true;
          // Example: a 300 px route adds 300 km and 2 days (over 200). It adds 0.3 carbon plus
          // s.carbon/2 plus the artist carbon. Budget loses artistCost, cout*5 and 3, and gains
          // recette*20.
          totalDistance += newRoute.getDistance();
          totalTime += newRoute.getDistance()>200 ? 2 : 1;
          totalCarbon += newRoute.getDistance()/1000;
          totalCarbon += s.carbon/2;
          totalCarbon += artistCarbonCost;

          budget -= artistCost;
          budget += s.recette*20;
          budget -= s.cout*5;
          budget -= newRoute.getDistance()/100;

          totalDiversity += s.diversity;
        }
      }

      if (dateWasAdded) {

        for (Spot s : spots) {
          // si la date a été choisie, bloquer les dates proches géographiquement si exclu actif
          if (s.exclu > 0 &&  PVector.dist(lastSpot.pos, s.pos) < s.exclu * 50) {
            s.forbidden = true;
          }
        }
        // With popularity 20 and capacity 150, twenty residents are invited.
        float actualJauge = min(popularity, lastSpot.jauge);
        // alors déclencher les résidents invités.
        for (int i = 0; i<actualJauge; i++) {


          // Starts from the first resident still free, then switches to a closer one only by
          // chance. random(0.5f) is below 2/actualJauge every time when actualJauge is 4 or less,
          // and 20% of the time when it is 20. If every resident has already moved, this pass does
          // nothing.
          Popu bestPopu = null;
          for (Popu p : popus) {

            // si déplacement déjà demandé, pas proposer
            if (p.hasMoved) continue;
            if (bestPopu == null)
              bestPopu = p;

            if (PVector.dist(p.pos, lastSpot.pos) < PVector.dist(bestPopu.pos, lastSpot.pos) && random(0.5f)<2.f/actualJauge)
              bestPopu = p;
          }

          if (bestPopu != null) {
            // attention : assignation de la destination loin d'être immédiate
            bestPopu.target = lastSpot.pos;
            bestPopu.hasMoved= true;
          }
        }
        nextRunDefined = true;
      }
    } else if (phase==3) {
      musicLoop.pause(false);
      phase=2;
      nextRunDefined = false;
      // Cycles through the 10 event cards.
      currentChoiceM = (currentChoiceM+1) % choicesM.length;
    } else if (phase == 4) {
      // init() does not reset lastSpot or currentChoiceM: lastSpot is set again when the artist is
      // picked, and the event cards carry on where they stopped.
      init();
      phase=0;
    }
  }

  /**
   * A venue on the map. Visited venues turn blue, forbidden ones red; because the blue fill is set
   * last, it wins.
   */
  class Spot {
    PVector pos;
    float jauge;
    float carbon;
    float cout;
    float recette;
    int exclu = 0;

    boolean visited = false;
    boolean forbidden = false;

    String name;
    String description;
    float diversity;

    Spot(PVector pos, float jauge) { 
      this.pos = pos.copy();
      this.jauge = jauge;
    }

    public void draw() {
      stroke(0);
      fill(255, 255, 128);
      if (forbidden)
        fill(255, 160, 160);
      if (visited)
        fill(160, 160, 255);

      ellipse(pos.x, pos.y, jauge*jaugeToSizeScale, jauge*jaugeToSizeScale);
      fill(0);
    }

    public void drawTooltip() {
      // Uses the same hit test as booking, so the tooltip shows exactly where a click would book.
      if (dist(mouseX, mouseY, pos.x, pos.y) < jauge*jaugeToSizeScale/2 ) {
        stroke(0);
        fill(255);
        rect(pos.x + 20, pos.y + 20, 500, 220 );

        fill(0);
        text(name, pos.x + 50, pos.y + 50 );
        text(description, pos.x + 50, pos.y + 90 );
        text("capacité : " + jauge + " personnes", pos.x + 50, pos.y + 130 );
        String recettesStars = "";
        // One $ per started unit of recette, so 2.5 gives three.
        for (int i = 0; i < recette; i++) 
          recettesStars+="$";
        text("recette : " + recettesStars, pos.x + 50, pos.y + 170 );
        if (exclu > 0)
          text("clause d'exclusivité sur " + exclu * 50 + " km", pos.x + 50, pos.y + 210 );
      }
    }
  }

  class Route {
    Spot start;
    Spot stop;
    Route(Spot start, Spot stop) { 
      this.start = start;
      this.stop = stop;
    }

    public void draw() {
      stroke(0);
      fill(255);

      // One dash per 10 px of route.
      float nbDivs = PVector.sub(stop.pos, start.pos).mag() / 10;
      for (int i = 0; i + 1 < nbDivs; i++) {

        // frameCount/100.0f % 1 runs from 0 to 1 every 100 frames, so the dashes move toward stop.
        // Each dash covers half a division, which is 5 px.
        float phaseA = (i + frameCount/100.0f % 1) / nbDivs;
        float phaseB = (i+0.5f + frameCount/100.0f % 1) / nbDivs;
        line(lerp(start.pos.x, stop.pos.x, phaseA), lerp(start.pos.y, stop.pos.y, phaseA), 
          lerp(start.pos.x, stop.pos.x, phaseB), lerp(start.pos.y, stop.pos.y, phaseB));
      }
    }   
    /**
     * Pixel distance, which the totals count as kilometres.
     */
    public float getDistance() {
      return (PVector.sub(stop.pos, start.pos)).mag();
    }
  } 


  class Popu {
    PVector pos;
    PVector target;

    boolean hasMoved = false;

    /**
     * target starts as the same object as pos, so a new resident does not move until a booking
     * sets its target.
     */
    Popu(PVector pos) {
      this.pos = pos;
      target = pos;
    }

    public void update() {
      // Moves 1 px per frame until within 1 px. A 300 px walk takes about 300 frames and adds
      // about 0.03 carbon.
      if (PVector.dist(pos, target) > 1 ) {

        PVector direction = PVector.sub(target, pos);
        direction.normalize();
        pos.add(direction);

        totalCarbon += 0.0001f; 
        popuHasMoved = true;
      }
    }


    public void draw() {
      imageMode(CENTER);
      image(popu, pos.x, pos.y);
    }
  }


  public void keyPressed() { 

    // Only pauses the music; the next event click starts it again.
    if (key == 'm')
      musicLoop.pause(true);
  }



  // AUDIO
  SamplePlayer musicLoop;
  SamplePlayer eventSfx;

  PImage[] choicesM = new PImage[10];
  int currentChoiceM = 0;

  boolean popuHasMoved = false;
  /**
   * Set once a date is booked, and cleared when the event card is clicked or a new game starts.
   */
  boolean nextRunDefined = false;

  /**
   * Processing calls this before setup(), so the size is set before any drawing.
   */
  public void settings() {
    fullScreen();
  }

  /**
   * Launches the sketch by class name and passes on any extra arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "routing" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
