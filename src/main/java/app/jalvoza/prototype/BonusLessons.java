/*
 * Holds fixed research prompts as one two-dimensional string array with one row per subject,
 * compiled into the class so reading them needs no file or network access. In each row, element 0
 * is the subject label and every later element is a prompt, so a row's prompt count is its length
 * minus one. The rows here are labelled Science, Geography and History, and each is followed by 24
 * prompts.
 */
package app.jalvoza.prototype;

/** Offline authored research prompts, grouped by subject. */
final class BonusLessons {
    /**
     * Declaring the field final fixes only the outer reference; the outer and inner arrays can
     * still be changed in place by any code in the package. A caller picking a prompt must skip
     * index 0, which holds the label. Many prompts carry adult-supervision or safety clauses
     * inside their own text, and editing a prompt must keep them. The trailing commas after the
     * last prompt and the last row add no empty entries. LearningHistory rejects a version-1
     * research prompt that is empty or longer than 1000 characters, so prompts recorded that way
     * must stay within that bound.
     */
    static final String[][] RESEARCH = {
            {"Science",
                    "Why does your shadow change length during the day? Use a diagram or example to explain.",
                    "How could you test which material keeps an ice cube frozen longest? Describe a fair test.",
                    "How do roots and leaves help a plant survive? Explain how they work together.",
                    "Design a paper bridge between two books. With a parent, test folded and flat paper using the same small objects. What did you change, measure, and keep the same?",
                    "Why can the Moon look like different shapes? Find a reliable diagram and explain the positions of the Sun, Earth, and Moon. Do not look directly at the Sun.",
                    "Where can a puddle's water go after rain? Trace two possible paths and explain the evidence you would look for.",
                    "Compare two animals that live in very different habitats. How might a body feature help each animal there? Use a source for each.",
                    "Why might two balls roll different distances on a carpet and a smooth floor? Plan a fair test using the same ramp and ball.",
                    "What makes a sound higher or lower? Research vibration and explain it with a labeled drawing or a safe everyday example.",
                    "How could you find out whether a plant bends toward light? Plan observations without damaging a plant, and name one thing to keep the same.",
                    "Choose a fossil in a museum's online collection. What can scientists infer from it, and what remains uncertain?",
                    "How can engineers help keep a building steady during shaking? Build two small block models on a tray with a parent and compare one design change.",
                    "Why does a metal spoon sometimes feel colder than a wooden spoon in the same room? Research heat transfer before explaining your prediction.",
                    "Choose one planet besides Earth. Find two features that would make a robotic mission challenging and propose a useful tool.",
                    "How can a seed travel away from its parent plant? Compare two seeds and explain how their shapes could help.",
                    "Choose a local bird or insect. Observe from a distance without touching it. What question could you investigate by recording observations over several days?",
                    "How could you separate a mixture of dry rice and dried beans without changing either material? Compare two safe methods and explain your choice.",
                    "What is the difference between weather and climate? Use one example of a daily observation and one example of a long-term pattern.",
                    "Why do some materials let light through while others block it? With a parent, compare paper and clear plastic using room light. Explain your observations.",
                    "How do people use evidence to decide whether water is clean? Research one test, what it measures, and what it cannot prove. Never taste unknown water.",
                    "How might a change in one living thing affect a food web? Draw a small food web from a reliable source and explain one possible effect.",
                    "How can a magnet help sort some materials? With a parent and a large household magnet, predict then test safe objects. Keep magnets away from electronics and never put them in your mouth.",
                    "Choose a scientific discovery. What observation or measurement helped people change their explanation? Compare an older idea with the evidence.",
                    "Invent a question about how a paper airplane's shape affects flight. With a parent in a clear indoor space, plan repeated trials and explain why one throw is not enough.",
            },
            {"Geography",
                    "Why do flat world maps change the shapes or sizes of places? Compare a map with a globe.",
                    "Choose two places at similar distances from the equator with different weather. Research a reason for the difference.",
                    "How can a river change a landscape? Find an example and explain what happened.",
                    "Draw a map of an imaginary park with a key, compass directions, and three landmarks. Explain a route between two landmarks.",
                    "Compare a street map and a satellite image of the same public place. What can each show that the other cannot? Do not share your home address.",
                    "Choose a mountain range. How did it form, and what evidence supports that explanation? Find a map showing its location.",
                    "Why might a town grow near a river or coast? Research one town and discuss a benefit and a challenge of its location.",
                    "Follow one river on a map from its source toward its mouth. Which places or landscapes does it pass through?",
                    "How does a map scale help estimate a journey's distance? Use a map with a scale and show one calculation. Explain why a road route may be longer.",
                    "Choose a desert. Research its rainfall and one way living things cope there. Check whether your first idea about deserts fits this example.",
                    "Find a map with contour lines. Explain what close and widely spaced lines tell you, and sketch a gentle and a steep slope.",
                    "Compare an island and a peninsula using named examples and a map. Explain how each connects to surrounding land or water.",
                    "Choose a food in your kitchen with a parent. Research where it can grow and how climate might affect its journey to a shop.",
                    "How can a coastline change over time? Compare two dated images or maps and explain one possible cause of a change.",
                    "What do latitude and longitude help people describe? Find the coordinates of a public landmark and explain each number's role.",
                    "Research a place where people have changed a landscape. Who benefited, what changed for nature, and whose viewpoint would you want to hear?",
                    "Why can two places have different local times? Use a time-zone map to explain one example and check whether daylight saving time matters.",
                    "Choose a national park in a country you would like to learn about. Locate it and explain how one physical feature shapes life there.",
                    "Compare two maps of the same place made for different purposes. Which details did each mapmaker include or leave out, and why?",
                    "How might a city prepare for heavy rain? Research one design, such as a rain garden, and explain how location affects whether it helps.",
                    "Trace a mountain-to-ocean route a drop of water could take. Label the landforms and explain where it might pause or change state.",
                    "Choose a city and compare its location on a globe with a close-up map. Which questions need the large view, and which need the detailed view?",
                    "Research how people travel in two places with different landscapes. Explain how geography can influence transport without assuming everyone travels the same way.",
                    "Create an imaginary island map. Choose sensible locations for a port, farm, and protected habitat, and explain the tradeoffs in your choices.",
            },
            {"History",
                    "Choose an invention. Who helped develop it, and how did it change everyday life? Compare two sources.",
                    "Why do historians compare different accounts of the same event? Find an example of two perspectives.",
                    "Choose an object in a museum collection. What can it tell us about life in the past, and what can it not tell us?",
                    "Find an old photograph from a museum or library. Separate three things you can see from two things you would need to investigate.",
                    "Compare a historical map with a recent map of the same place. What changed, what stayed similar, and what might explain a change?",
                    "Research how people communicated over long distances in two different periods. Compare speed, access, and a limitation of each method.",
                    "Choose a historical diary or letter from a public collection. Who created it, for whom, and how might that affect what it says?",
                    "Build a timeline of five events in the history of a familiar invention. Check the dates and explain how one event helped lead to another.",
                    "Compare two museum objects used for the same job in different times. What changed in their materials or design, and what stayed similar?",
                    "How can an advertisement help us learn about the past? Find an old ad in a library collection and distinguish what it claims from what it proves.",
                    "Choose a historical person whose work involved a team. Find evidence about another contributor and explain why both stories matter.",
                    "Research a game children played in another time or place. Compare its rules or materials with a game you know, without assuming all children played it.",
                    "Choose a building preserved as a historic site. What evidence helps explain how it was used, and how has its use changed?",
                    "Find two accounts of a local historical event in public sources. Where do they agree or disagree, and what further evidence could help?",
                    "How do archaeologists learn from everyday objects? Choose an example from a museum and explain what its location adds to its story.",
                    "Research the history of a transportation method. Explain one way it changed people's choices and one problem it created or did not solve.",
                    "Choose a historical speech from a library or archive. Who was the intended audience, what did the speaker want, and which words support your answer?",
                    "Compare a primary source and a later explanation of the same event. What does each contribute, and what questions remain?",
                    "Find a historical recipe or menu in a museum or library collection. What might it suggest about ingredients or daily life? Explain why one menu cannot represent everyone.",
                    "Research how one community preserved an important tradition. Use sources from people in that community and describe change as well as continuity.",
                    "Choose a historical scientific instrument. What could it measure, and how might a new instrument change the questions people could investigate?",
                    "How do museums decide what a label should say? Write a short label for a documented object that includes evidence and clearly marks one uncertainty.",
                    "Research a change in how books were made or shared. Compare who could access them before and after, using evidence instead of guessing.",
                    "Choose an event and make an evidence board with three sources. Note who made each, when, and one reason to compare it with the others.",
            },
    };

    /**
     * The private constructor blocks instances, because the class only carries the static table.
     */
    private BonusLessons() {
    }
}
